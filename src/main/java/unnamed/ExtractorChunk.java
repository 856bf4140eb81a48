/*
 * Loads one chunk by streaming its byte range through an extractor into an output target. load can
 * be called again after a failure and resumes from the recorded byte count, while cancelLoad,
 * called from another thread, ends the read loop.
 */
package unnamed;

import java.io.IOException;

public final class ExtractorChunk extends LoadableChunk {

  public final ExtractorHolder extractorHolder;

  public OutputTarget output;

  /**
   * Volatile so the read loop sees a cancel made on another thread.
   */
  public volatile boolean loadCanceled;
  public long bytesLoaded;

  public ExtractorChunk(
      ByteSource dataSource,
      LoadSpec dataSpec,
      TrackFormat trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      ExtractorHolder extractorHolder) {
    super(dataSource, dataSpec, 2, trackFormat, trackSelectionReason,
        trackSelectionData, -9223372036854775807L, -9223372036854775807L);
    this.extractorHolder = extractorHolder;
  }

  @Override
  public void cancelLoad() {
    loadCanceled = true;
  }

  @Override
  public void load() throws IOException {
    // The extractor is set up only on the first attempt, so a retry keeps its state.
    if (bytesLoaded == 0) {
      extractorHolder.init(output, -9223372036854775807L, -9223372036854775807L);
    }
    try {
      LoadSpec loadDataSpec = spec.subrange(bytesLoaded);

      ChunkInput input =
          new ChunkInput(
              source,
              loadDataSpec.position,
              source.open(loadDataSpec));
      try {
        // 0 means keep reading; 1 must never be returned here.
        int result = 0;
        while (result == 0 && !loadCanceled) {
          // Reads until the result is no longer 0 or loading is cancelled.
          result = extractorHolder.extractor.read(input, ExtractorHolder.POSITION);
          Checks.state(result != 1);
        }
      } finally {
        // Done even when reading throws, so a retry starts after the bytes already read; e.g.
        // input at 1400 with spec at 1000 gives 400.
        bytesLoaded = input.position - spec.position;
        extractorHolder.finish();
      }
    } finally {
      IoUtil.closeQuietly(source);
    }
  }


}
