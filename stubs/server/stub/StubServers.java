package stub;

import java.util.Collections;

import stub.backend.BackendServer;
import stub.push.PushServer;

/**
 * Starts the servers that stand in for the ones the app talks to, on this machine, until the
 * process is stopped.
 */
public class StubServers {

    public static void main(String[] args) throws Exception {
        // the app's key and secret, as its manifest gives them
        PushServer push = new PushServer(600, Collections.singletonMap("jr5f3a9c1e7b2d4a6c8e0f1a", "d41c7e2a90b35f68")).start();
        System.out.printf("push server: router %d, connections %d, push center http://127.0.0.1:%d/push/%n",
                PushServer.ROUTER_PORT, PushServer.CONNECTION_PORT, PushServer.CENTER_PORT);
        BackendServer backend = new BackendServer(BackendServer.PORT, "stubs/backend-key.p12").start();
        System.out.printf("backend: https://127.0.0.1:%d/ (stubs/hosts names every host the app calls)%n", BackendServer.PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                backend.close();
                push.close();
            } catch (Exception e) {
                // stopping anyway
            }
        }));
        Thread.currentThread().join();
    }
}
