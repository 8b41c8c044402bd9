/*
 * Stand-in for the PBX, the phone system the SDK's native core logs in to, which can't be had
 * here. A small server on loopback, on a port chosen when it starts, with the extensions,
 * passwords and record settings given to it. One text line per message:
 *   core to PBX: LOGIN ext password | REG 1|0 | REC | CDR sinceSeconds | CALL number | HANGUP callId code
 *   PBX to core: "R code [data]" answers LOGIN, REG, REC and CDR;
 *                "E callId status statusCode number 1|0" tells a call's state (1: the call is out).
 * Calls reach registered connections only. Whoever plays the far end calls dial, answer and hangUp.
 */
package com.lormevo.gardalor.stubs;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PbxServer implements Closeable {
  private final String sn;
  private final Map<String, String[]> accounts = new HashMap<>();
  private final List<Session> sessions = new CopyOnWriteArrayList<>();
  private final Map<Integer, Call> calls = new LinkedHashMap<>();
  private final List<Call> records = new ArrayList<>();
  private final ServerSocket server;
  private int lastCallId;
  public volatile int logins;

  /**
   * @param accounts "ext:password[:enb_ctl_record:enb_view_record]", comma-separated
   */
  public PbxServer(String sn, String accounts) throws IOException {
    this.sn = sn;
    for (String account : accounts.split(",")) {
      String[] fields = (account + ":0:0").split(":");
      this.accounts.put(fields[0], fields);
    }
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    new Thread(this::accept, "pbx").start();
  }

  public String getHost() {
    return server.getInetAddress().getHostAddress();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  private void accept() {
    try {
      while (true) {
        Session session = new Session(server.accept());
        sessions.add(session);
        new Thread(session, "pbx-session").start();
      }
    } catch (IOException closed) {
      // the server was closed
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
    for (Session session : sessions) {
      session.socket.close();
    }
  }

  private synchronized void handle(Session session, String[] message) {
    switch (message[0]) {
      case "LOGIN":
        logins++;
        String[] account = accounts.get(message[1]);
        if (account == null || !account[1].equals(message[2])) {
          session.send("R 403");
          return;
        }
        session.ext = message[1];
        session.send("R 0 " + new JSONObject(Map.of("userName", session.ext, "sn", sn,
            "sipAddress", getHost(), "sipPort", getPort(), "transport", "TCP",
            "registerIp", getHost(), "registerPort", getPort())));
        break;
      case "REG":
        session.registered = message[1].equals("1");
        session.send("R 0");
        break;
      case "REC":
        String[] settings = accounts.get(session.ext);
        session.send("R 0 {\"enb_ctl_record\":" + settings[2] + ",\"enb_view_record\":" + settings[3] + "}");
        break;
      case "CDR":
        long since = Long.parseLong(message[1]);
        session.send("R " + records.stream()
            .filter(c -> c.ended > since && (c.from.equals(session.ext) || c.to.equals(session.ext))).count());
        break;
      case "CALL":
        dial(session.ext, message[1]);
        break;
      case "HANGUP":
        end(Integer.parseInt(message[1]), Integer.parseInt(message[2]));
        break;
      default:
        break;
    }
  }

  /** Puts a call from an extension to a number; a number that is no extension ends with 404. */
  public synchronized int dial(String from, String to) {
    Call call = new Call(++lastCallId, from, to);
    calls.put(call.id, call);
    push(from, call, 1, 100);
    if (accounts.containsKey(to)) {
      push(to, call, 2, 180);
    } else {
      end(call.id, 404);
    }
    return call.id;
  }

  /** The far end ext answers its ringing call; false when none rings. */
  public synchronized boolean answer(String ext) {
    for (Call call : calls.values()) {
      if (call.to.equals(ext) && !call.answered) {
        call.answered = true;
        push(call.from, call, 5, 200);
        push(call.to, call, 5, 200);
        return true;
      }
    }
    return false;
  }

  /** The far end ext hangs up each of its calls. */
  public synchronized void hangUp(String ext) {
    for (Call call : new ArrayList<>(calls.values())) {
      if (call.from.equals(ext) || call.to.equals(ext)) {
        end(call.id, 200);
      }
    }
  }

  private void end(int callId, int code) {
    Call call = calls.remove(callId);
    if (call == null) {
      return;
    }
    call.ended = System.currentTimeMillis() / 1000;
    records.add(call);
    push(call.from, call, 6, code);
    push(call.to, call, 6, code);
  }

  private void push(String ext, Call call, int status, int code) {
    boolean out = ext.equals(call.from);
    for (Session session : sessions) {
      if (session.registered && ext.equals(session.ext)) {
        session.send("E " + call.id + " " + status + " " + code + " " + (out ? call.to : call.from) + " " + (out ? 1 : 0));
      }
    }
  }

  private static class Call {
    final int id;
    final String from;
    final String to;
    boolean answered;
    long ended;

    Call(int id, String from, String to) {
      this.id = id;
      this.from = from;
      this.to = to;
    }
  }

  private class Session implements Runnable {
    final Socket socket;
    final PrintWriter out;
    volatile String ext;
    volatile boolean registered;

    Session(Socket socket) throws IOException {
      this.socket = socket;
      this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    void send(String line) {
      out.println(line);
    }

    @Override
    public void run() {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          handle(this, line.split(" "));
        }
      } catch (IOException closed) {
        // the core went away
      } finally {
        sessions.remove(this);
      }
    }
  }
}
