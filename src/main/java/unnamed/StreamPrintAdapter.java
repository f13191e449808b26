/*
 * Feeds an open buffered stream to the Android print framework as one document with a page count
 * given by the caller. onLayout reports the document name and page count. onWrite copies the whole
 * stream to the print file descriptor, then rewinds it so a later write can read it again.
 * onFinish closes the stream and notifies the finish callback.
 */
package unnamed;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamPrintAdapter extends PrintDocumentAdapter {

    /**
     * Holds the PrintFinishCallback from the constructor; onFinish casts it back to that type to
     * call onPrintFinished.
     */
    public final DocumentPrinter.PrintCompletionListener completionCallback;
    public final String documentName;
    public final InputStream inputStream;
    /**
     * Reported as is in onLayout; the written bytes are never inspected to confirm it.
     */
    public final int pageCount;

    public StreamPrintAdapter(String documentName, int pageCount, BufferedInputStream inputStream, PrintFinishCallback finishCallback) {
        this.documentName = documentName;
        this.pageCount = pageCount;
        this.inputStream = inputStream;
        this.completionCallback = finishCallback;
    }

    @Override
    public final void onFinish() {
        super.onFinish();
        try {
            this.inputStream.close();
        } catch (IOException ignored) {
        }
        ((PrintFinishCallback) this.completionCallback).onPrintFinished();
    }

    @Override
    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        // When the layout is cancelled, the method returns without calling the layout callback.
        if (!cancellationSignal.isCanceled()) {
            // The layout is reported as changed only when the attributes differ.
            layoutResultCallback.onLayoutFinished(new PrintDocumentInfo.Builder(this.documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(this.pageCount).build(), !newAttributes.equals(oldAttributes));
        }
    }

    @Override
    public final void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        if (!cancellationSignal.isCanceled()) {
            FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            try {
                // A fixed buffer: available() may be 0 while the stream still has data.
                byte[] buffer = new byte[8192];
                // The maximal read limit keeps every byte read available for reset, so a repeated
                // onWrite copies the stream again from its start instead of finding it at its end.
                inputStream.mark(Integer.MAX_VALUE);
                while (true) {
                    int read = inputStream.read(buffer);
                    // read returns -1 at the end of the stream; with an 8192-byte buffer it never
                    // returns 0.
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                inputStream.reset();
            } catch (IOException e) {
                // On a read or write failure the output is closed before the failure is reported,
                // and the reset is skipped.
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
                writeResultCallback.onWriteFailed(e.getMessage());
                return;
            }
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
            // The requested page ranges are not used; the whole stream is written, so all pages
            // are reported.
            writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }
    }
}
