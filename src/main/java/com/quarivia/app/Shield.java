/*
 * Runs a TCP relay on the loopback address. start reads the listen port and the host:port upstream
 * from resources, binds a server socket and spawns a daemon accept loop. Each accepted client gets
 * its own daemon thread, which opens a socket to the upstream and copies bytes both ways with
 * pipe, one direction on a further thread. The static server field is the only shared state, and
 * it stops a second start from binding again.
 */
package com.quarivia.app;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

// 本地线路:在回环地址上监听 shield_port,把每条连接原样转发到 shield_upstream(host:port)。
public final class Shield {
    private static final String TAG = "FeigeShield";
    private static ServerSocket server;

    private Shield() {
    }

    // 可重复调用:已在监听则直接返回,绑定失败只记日志,下次 start 再试。
    public static synchronized void start(Context context) {
        if (server != null) return;
        final int port = context.getResources().getInteger(R.integer.shield_port);
        final String upstream = context.getString(R.string.shield_upstream);
        final int cut = upstream.lastIndexOf(':');
        final String host = upstream.substring(0, cut);
        final int upstreamPort = Integer.parseInt(upstream.substring(cut + 1));
        final ServerSocket listening;
        try {
            // The backlog is 50 pending connections, and the socket is bound only to the loopback
            // address, so only clients on this device can reach it.
            listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.w(TAG, "bind " + port + " " + e.getMessage());
            return;
        }
        server = listening;
        daemon(() -> {
            // The loop ends only once the socket is closed. An accept error is logged and the loop
            // keeps going.
            while (!listening.isClosed()) {
                try {
                    final Socket client = listening.accept();
                    daemon(() -> relay(client, host, upstreamPort));
                } catch (IOException e) {
                    Log.w(TAG, "accept " + e.getMessage());
                }
            }
        });
        Log.i(TAG, "listen " + port + " -> " + upstream);
    }

    private static void relay(Socket client, String host, int port) {
        try (Socket local = client; Socket remote = new Socket(host, port)) {
            // The upstream-to-client direction runs on this thread and the other direction on up.
            // join waits for both before try-with-resources closes both sockets.
            Thread up = daemon(() -> pipe(local, remote));
            pipe(remote, local);
            up.join();
        } catch (Exception e) {
            Log.w(TAG, "relay " + e.getMessage());
        }
    }

    // 单向搬运字节,读到结尾后关闭对端的写方向。
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
                output.flush();
            }
            // Half-closing lets the peer see end of stream while the reverse direction keeps
            // flowing. An IOException just ends this direction silently.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable task) {
        // All relay threads share this name and are daemons, so they never keep the JVM alive.
        Thread thread = new Thread(task, "feige-shield");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
