/*
 * Stand-in for the operate SDK's remote servers (SDK config, update check and file host, crash-log upload,
 * delay coupons): the endpoints the operate code calls, answered from the request and this class's state.
 */
package server;

public class OperateEndpoints {

    static void register(LocalServer s) {
    }
}
