// Stand-in for gomobile's go.Seq (part of the Xray core's native library, which no registry
// serves): it only keeps the context the app hands it.
package go;

import android.content.Context;

public final class Seq {
    private static volatile Context context;

    private Seq() {}

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
