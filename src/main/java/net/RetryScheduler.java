/*
 * Keeps a level per char key and runs a periodic ping timer that matches the highest level.
 * setLevel stores a key's level. Level 3 also schedules a task that lowers that key to 2 after 72
 * seconds, and level 1 pushes a status update for the key. applyMaxLevel then acts on the maximum:
 * 1 cancels everything through reset, 2 pings at the configured interval and 3 pings every 30
 * seconds.
 */
package net;

import core.IMLoader;

import visual.SettingsForm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class RetryScheduler {
  private static RetryScheduler instance = null;

  public static RetryScheduler getInstance() {
    if (null == instance) {
      instance = new RetryScheduler();
    }

    return instance;
  }

  public RetryScheduler() {
    timer = new Timer();
    state = 1; // normal state
  }

  private Timer pollTimer = null;
  private Timer timer = null;
  private Hashtable pendingTasks = new Hashtable();
  private Hashtable levels = new Hashtable();

  private int state;

  /**
   * Any running poll timer is cancelled first, so only one polls at a time. The first ping comes
   * one full period after the call.
   */
  private final void startPolling(int pollAs) {
    if (null != pollTimer) {
      pollTimer.cancel();
      pollTimer = null;
    }

    this.state = pollAs;

    int pollTime = pollAs == 3 ? 30 * 1000 : SettingsForm.pollIntervalMs;

    pollTimer = new Timer();
    pollTimer.schedule(new TimerTask() { public void run() {
      IMLoader.getSession().sendPing();
    }}, pollTime, pollTime);
  }

  public final void reset() {
    // With no poll running, this returns at once and leaves levels and pending tasks untouched.
    if (null == pollTimer) return;

    for (Enumeration en = pendingTasks.elements(); en.hasMoreElements();) {
      TimerTask task = (TimerTask) en.nextElement();

      task.cancel();
    }

    pendingTasks.clear();
    state = 1;
    levels.clear();

    pollTimer.cancel();
    pollTimer = null;
  }


  /**
   * The flag lets a replaced task skip its work even if the timer has already dispatched it.
   */
  private class LevelTask extends TimerTask {
    char key;
    boolean cancelled = false;

    LevelTask(char key) {this.key = key;}

    public void run() {
      if (cancelled) return;

      setLevel(key, 2);
    }

    public void markCancelled() {
      cancelled = true;
    }
  }


  public void setLevel(char key, int level) {
    String lv = key + "";

    // Dropping the previous task keeps at most one pending demotion per key, so setting level 3
    // again restarts the 72-second countdown.
    LevelTask prevTask = (LevelTask) pendingTasks.remove(lv);

    TimerTask task = null;
    if (null != prevTask) {
      prevTask.markCancelled();
      prevTask.cancel();
    }

    if (level == 3) {
      task = new LevelTask(key);
      pendingTasks.put(lv, task);

      timer.schedule(task, 1200*60);
    } else if (level == 1) {
      IMLoader.getVisualManager().updateStatus(key, (byte) 6);
    }

    levels.put(lv, new Integer(level));
    applyMaxLevel();
  }

  /**
   * Starting at 1 maps an empty table to state 1. For example, levels 2 and 3 give 3, which means
   * a ping every 30 seconds.
   */
  private void applyMaxLevel() {
    int max = 1;

    for (Enumeration en = levels.elements(); en.hasMoreElements();) {
      int value = ((Integer) en.nextElement()).intValue();

      if (value > max) max = value;
    }

    if (state == max) return;

    switch (max) {
      case 1: reset(); break;
      case 2: startPolling(2); break;
      case 3: startPolling(3); break;
    }
  }

  public void retry() {
    if (state == 2) {
      reset();
      startPolling(2);
    }
  }
}
