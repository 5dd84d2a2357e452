// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: the stand-in ExtractorMediaSource reads through android.media.MediaExtractor instead.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
