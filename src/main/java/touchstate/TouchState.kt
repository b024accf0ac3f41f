package touchstate

/**
 * States of the motion alarm in TouchService.
 */
enum class TouchState {
    IDLE, LISTENING, ALARMING
}
