/*
 * Sends text commands one at a time to an HTTP gate on a worker thread that the constructor
 * starts. It passes each reply or error to a LineListener. enqueue appends under the object lock
 * and notifies run, which removes commands in order and hands each to send. send POSTs the command
 * as a UTF string to url plus an id query, making up to four attempts on I/O errors. stop sets a
 * flag and wakes the worker so it can leave its wait.
 */
package net;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Класс-обёртка для отправки сообщений в сеть. Возвращает ответ методом обратного вызова.
 * Имеет свой буфер.
 */
public class RequestSender implements Runnable {
  private String baseUrl;
  private String url;

  public final String getId() {
    return id;
  }

  public final void setId(String id) {
    this.id = id;
  }

  private String id = "";
  private volatile boolean busy = false;
  private volatile boolean stopped = false;

  /**
   * url is rebuilt from baseUrl each time, so paths replace rather than accumulate.
   */
  public final void setPath(String path) {
    url = baseUrl + path;
  }

  private int retries; // Количество попыток отправить сообщение
  private Vector queue = new Vector();
  private LineListener listener = null;

  /**
   * The gate address comes from the GATE-URL application property, and the worker is already
   * running when the constructor returns.
   */
  public RequestSender(LineListener listener) {
    this.listener = listener;
    baseUrl = IMLoader.getInstance().getAppProperty("GATE-URL");
    retries = 4;
    setPath("/register");

    new Thread(this).start();
  }

  public synchronized void enqueue(String command) throws IOException {
    queue.addElement(command);
    notify();
  }

  public void wakeUp() {
    synchronized(this) {
      try { notify(); }
      catch (Exception e) { }
    }
  }

  public void run() {
    while (! stopped) {
      String first;

      synchronized (this) {
        // Waiting in a loop sends a wake with an empty queue back to waiting. stopped is checked
        // after each wake, so stop ends the thread even with nothing queued.
        while (queue.size() == 0) {
          try {
            wait();
          } catch (InterruptedException e) {}
          if (stopped) return;
        }

        // The command is removed under the lock but sent outside it, so enqueue is not blocked
        // during the HTTP round trip.
        first = (String) queue.elementAt(0);
        queue.removeElementAt(0);
      }

      send(first);
    }
  }

  private void send(String command) {
    if ("".equals(command)) {
      command = "Nop";
    }

    HttpConnection httpConnection = null;
    DataInputStream is = null;
    DataOutputStream os = null;
    String content = null;
    boolean error = false;
    String errorText = null;

    // A local copy gives every command the full count of four attempts.
    int retries = this.retries;

    while (retries > 0) {
      retries--;

      try {
        busy = true;
        if (null != IMLoader.getInstance())
          IMLoader.getVisualManager().setBusy(busy);

        String sid = "";
        // Only a null id drops the query; the initial empty id still appends ?id= with no value.
        if ((null != id)) sid = "?id=" + id;

        httpConnection = (HttpConnection) Connector.open(url + sid);
        httpConnection.setRequestMethod("POST");
        os = httpConnection.openDataOutputStream();

        os.writeUTF(command);
        os.close();

        is = httpConnection.openDataInputStream();
        content = is.readUTF();

        // успешная отсылка. Завершаем цикл
        retries = 0;

        is.close();
        httpConnection.close();
      } catch (java.io.IOException ex) {
        // An error is kept only when the last attempt fails with no reply read; earlier failures
        // just retry.
        if (retries <= 0 && null == content) {
          error = true;
          errorText = ex.getMessage();
        }

        if (null != is) try { is.close();  } catch (IOException e) { }
        if (null != os) try { os.close(); } catch (IOException e) { }
        if (null != httpConnection) try { httpConnection.close(); } catch (IOException e) { }

        // While the loader is paused, the worker blocks here until notified, for example by
        // wakeUp, before the next attempt.
        if (IMLoader.paused) {
          synchronized (this) {
            try {wait();} catch (Exception ie) {}
          }
        }
      } catch (Exception e) {
        error = true;
        errorText = e.getMessage();

        if (null != is) try { is.close();  } catch (IOException ex) { }
        if (null != os) try { os.close(); } catch (IOException ex) { }
        if (null != httpConnection) try { httpConnection.close(); } catch (IOException ex) { }

        retries = 0;
      }
    }

    // When the loader instance exists, exactly one of onError or onData runs per command, and then
    // the busy flag is cleared.
    if (null != IMLoader.getInstance()) {
      if (error) listener.onError(errorText);
      else       listener.onData(content);

      busy = false;
      IMLoader.getVisualManager().setBusy(busy);

      IMLoader.getInstance().notifyWaiters();
    }
  }

  public void stop() {
    stopped = true;
    wakeUp();
  }

  /**
   * Counts as busy while commands wait in the queue, not only during a send.
   */
  public boolean isBusy() {
    return busy || !queue.isEmpty();
  }
}
