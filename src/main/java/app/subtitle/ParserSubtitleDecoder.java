/*
 * Adapts a SubtitleParser to SimpleSubtitleDecoder. Each decode parses the first size bytes of
 * data into a legacy Subtitle, and resets the parser first when reset is set.
 */
package app.subtitle;

import io.bidmachine.media3.extractor.text.SimpleSubtitleDecoder;
import io.bidmachine.media3.extractor.text.Subtitle;
import io.bidmachine.media3.extractor.text.SubtitleParser;

public final class ParserSubtitleDecoder extends SimpleSubtitleDecoder {
    private final SubtitleParser subtitleParser;

    public ParserSubtitleDecoder(String name, SubtitleParser subtitleParser) {
        super(name);
        this.subtitleParser = subtitleParser;
    }

    @Override
    // io.bidmachine.media3.extractor.text.SimpleSubtitleDecoder
    public Subtitle decode(byte[] data, int size, boolean reset) {
        if (reset) {
            this.subtitleParser.reset();
        }
        // Only bytes 0 to size are read, because data may hold more bytes than are valid.
        return this.subtitleParser.parseToLegacySubtitle(data, 0, size);
    }
}
