// Stand-in for the Xray core's native library (libv2ray, an AAR that no registry serves): the
// callback interface the core calls back into, with only the members the app implements.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
