/*
 * Stand-in for the SDK's native core (libylsdk and the libraries YlsBase loads), which can't be had
 * here: Robolectric hands YlsCall's natives to this shadow. It keeps one connection to the PBX
 * stand-in per login (see PbxServer for its lines) and calls back into YlsBase and YlsCall as the
 * core does, with the context that YlsBase.startEventListener gave it.
 */
package com.lormevo.gardalor.stubs;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.vo.RegisterSipVo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@Implements(value = YlsCall.class, isInAndroidSdk = false)
public class ShadowYlsCall {
  static volatile Object context;
  private static Socket socket;
  private static volatile PrintWriter out;
  private static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
  private static final ExecutorService events = Executors.newSingleThreadExecutor();
  private static final Set<Integer> calls = ConcurrentHashMap.newKeySet();
  private static Supplier<ResultVo> cachedLogin;
  private static volatile boolean callWaiting;

  /** Tries the server, then the backup; 1 when neither answers, -5 when the PBX is silent. */
  @Implementation
  protected static synchronized ResultVo login(String user, String password, String server, int port, String bakServer, int bakPort) {
    cachedLogin = () -> login(user, password, server, port, bakServer, bakPort);
    close();
    if (!connect(server, port) && !connect(bakServer, bakPort)) {
      return new ResultVo(1, "");
    }
    return result(request("LOGIN " + user + " " + password));
  }

  /** Logs in again with what the last login gave and tells YlsBase with event 1002. */
  @Implementation
  protected static synchronized int cacheLogin(int netType) {
    ResultVo resultVo = cachedLogin.get();
    if (resultVo.getCode() == 0) {
      YlsBase.onSdkEventCode(context, 1002, 0, resultVo.getData());
    }
    return resultVo.getCode();
  }

  @Implementation
  protected static int handleIpChange() {
    return cacheLogin(0);
  }

  @Implementation
  protected static int registerSip(boolean register, RegisterSipVo registerSipVo) {
    return result(request("REG " + (register ? 1 : 0))).getCode();
  }

  @Implementation
  protected static int makeCall(String number, boolean network) {
    out.println("CALL " + number);
    return 0;
  }

  @Implementation
  protected static int hangUp(int callId) {
    out.println("HANGUP " + callId + " 200");
    return 0;
  }

  @Implementation
  protected static int setCallWaiting(boolean enable) {
    callWaiting = enable;
    return 0;
  }

  @Implementation
  protected static synchronized int logout() {
    close();
    calls.clear();
    return 0;
  }

  @Implementation
  protected static int syncPSeriesCdrBlock(int time) {
    return result(request("CDR " + time)).getCode();
  }

  static synchronized String[] request(String line) {
    String reply = null;
    try {
      out.println(line);
      reply = replies.poll(5, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
      // answered as no response
    }
    return (reply == null ? "-5" : reply).split(" ", 2);
  }

  static ResultVo result(String[] reply) {
    return new ResultVo(Integer.parseInt(reply[0]), reply.length > 1 ? reply[1] : "");
  }

  private static void close() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ignored) {
      // already closed
    }
  }

  private static boolean connect(String host, int port) {
    try {
      Socket s = new Socket();
      s.connect(new InetSocketAddress(host, port), 3000);
      socket = s;
      out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      replies.clear();
      new Thread(() -> read(in), "core").start();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static void read(BufferedReader in) {
    try {
      for (String line; (line = in.readLine()) != null; ) {
        if (line.startsWith("R ")) {
          replies.add(line.substring(2));
        } else {
          String[] event = line.split(" ");
          events.execute(() -> onCallState(event));
        }
      }
    } catch (IOException closed) {
      // the connection was closed
    }
  }

  /** An incoming call during a call is refused busy (486) unless call waiting is on. */
  private static void onCallState(String[] event) {
    int callId = Integer.parseInt(event[1]);
    int status = Integer.parseInt(event[2]);
    if (status == 2 && !calls.isEmpty() && !callWaiting) {
      out.println("HANGUP " + callId + " 486");
      return;
    }
    if (status <= 2) {
      calls.add(callId);
    } else if (!calls.contains(callId)) {
      return;
    }
    if (status == 6) {
      calls.remove(callId);
    }
    YlsCall.onCallStateChange(callId, status, Integer.parseInt(event[3]), event[4], event[5].equals("1"));
  }
}
