/**
 * Receives download state changes and progress values from Downloader.
 */
public interface DownloadListener
{
    void onProgress(final int state, final int value);
}
