import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives the game from its own thread: run() waits for the first showNotify, then
 * loops over input, timing, update, sound and paint until state becomes 4.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
  public static GameCanvas instance; // Static instance (single-instance pattern)
  private long startTime; // Startup timestamp (ms)

  static Thread thread;
  /**
   * Only 0, 3 and 4 are ever assigned here; show/hide requests are queued only while this is 3.
   */
  private static volatile byte state; // 0=created, 3=running, 4=stopped

  private static volatile boolean shown; // Set when first shown / visibility received

  private long lastTickTime; // Wall-clock timestamp for elapsed timing (ms)
  protected MIDlet midlet; // MIDlet reference (for lifecycle calls)
  SoundPlayer engine; // Optional sound engine

  // ---- Pending async tasks (executed on game thread) ----
  private Vector pendingTasks;
  private volatile boolean hasPendingTasks; // queued Runnables pending
  private volatile boolean hasPendingUpdate; // queued onData() pending

  private volatile int updateId; // ID of pending onData() asset
  private volatile byte[] updateData; // Pending onData() payload bytes
  private Object lock; // Shared lock for queues/flags

  private boolean disposed; // Guard to prevent double close
  boolean stopping;

  private boolean closing; // Closing coordinator flag
  private boolean releasing; // Resource release coordinator flag

  private boolean sizeDirty; // Pending resize/layout update

  private Object keyLock = new Object(); // Dedicated lock for key state array updates
  private static final int[] keyCodes = new int[64]; // Device key code for each virtual key index
  private byte[] keyState = new byte[128]; // Bit0..5 presses since the last swap, bit6=held, bit7=released
  private byte[] nextKeyState = new byte[128]; // Second buffer; receives key events between swaps
  private int tickA = 1; // Key counters, reset to 1 on each swap
  private int tickB = 1;
  private int tickC = 1;
  private boolean keyPendingChange; // Raw key events occurred since last swap
  private boolean keyChanged; // Previous frame had key changes
  private static int[] ignoredKeys; // Key codes that do not count as a key change
  private static byte defaultMask = 63;

  private final Object stateLock = new Object(); // Lock for visibility state transitions
  private static int counter = 1; // Unused

  // -------------------------------------------------------------------------
  // Frame timing / anti-fluctuation system
  // -------------------------------------------------------------------------
  private int frameDelay = 10; // Time step of the last frame (ms)
  private int minFrameDelay = 52; // Minimum allowed frame period (ms)
  private int maxFrameDelay = 100; // Maximum allowed frame period (ms)

  private boolean resetTiming; // Force timing reset on next frame

  private int timingError; // Accumulated deviation from target frame timing

  private int initialMin = minFrameDelay; // Initial min/max (user params) for clamping
  private int initialMax = maxFrameDelay;
  private boolean profileReset; // Reset profiler on next frame
  private boolean profiling; // Profiling enabled flag
  private int[] profile; // Profiling storage

  // ---- Logical render viewport (may be smaller/offset within device canvas) ----
  private int viewWidth; // Logical view width
  private int viewHeight; // Logical view height
  private int offsetX; // X offset of logical viewport inside physical canvas
  private int offsetY; // Y offset of logical viewport inside physical canvas

  // ---- Screen visibility / repaint throttling ----
  private volatile int pendingShow = -1; // -1 none, 1 hide requested, 2 show requested
  private volatile boolean fullRepaint; // Full repaint needed (e.g., resize)
  private volatile boolean repaintNeeded; // Repaint requested externally
  private volatile boolean painting; // Paint in progress guard

  private volatile long hideTime; // Timestamp (ms) of the last visibility request
  private int lastShowState = 2; // Default to show

  // ------------------------------------------------------------------------
  // Abstract rendering contract (must be implemented by subclasses)
  // ------------------------------------------------------------------------
  public abstract void drawFrame(Graphics g); // Perform the drawing into the given Graphics

  public abstract void update(); // Perform game logic for one frame

  // Internal lock accessor (lazy init to reduce object overhead if never used)
  private Object getLock()
  {
    if (lock == null)
    {
      lock = new Object();
    }
    return lock;
  }

  // ------------------------------------------------------------------------
  // Cross-thread async execution: queue data callbacks & runnables
  // ------------------------------------------------------------------------
  void processPending() // Runs queued onData() and Runnable tasks on game thread
  {
    // Fast path without the lock; both flags are volatile, so a set made by another thread is seen
    // here.
    if (!hasPendingUpdate && !hasPendingTasks)
    {
      return;
    }
    // Tasks and onData run while holding the lock, so a thread trying to queue more work blocks
    // until they finish.
    synchronized (getLock())
    {
      if (hasPendingUpdate)
      {
        hasPendingUpdate = false; // Clear flag before call (re-entrancy safety)
        onData(updateId, updateData); // Deliver asset data to game logic
        updateData = null; // Drop reference for GC
      }
      if (hasPendingTasks && pendingTasks != null)
      {
        // Tasks are taken from the front, so they run in the order they were queued.
        while (!pendingTasks.isEmpty()) // FIFO execution of queued tasks
        {
          Runnable task = (Runnable) pendingTasks.elementAt(0);
          pendingTasks.removeElementAt(0);
          task.run(); // Execute
        }
        hasPendingTasks = false;
      }
    }
  }

  public static void sleep(int ms)
  {
    if (ms > 0)
    {
      // Longer sleeps yield first so other threads get a turn before this one blocks.
      if (ms >= 50)
      {
        Thread.yield();
      }
      try
      {
        Thread.sleep(ms);
      }
      catch (InterruptedException e)
      {
        // Ignore
      }
    }
  }

  public static void appendInt(StringBuffer sb, int val)
  {
    appendIntPadded(sb, val, 0);
  }

  public static void appendIntPadded(StringBuffer sb, int val, int minDigits)
  {
    appendIntPaddedAt(sb, val, minDigits, sb.length());
  }

  /**
   * Digits are inserted at a fixed offset, which builds the number right to left. For example, 42
   * with minDigits 4 at offset 0 of "x" gives "0042x".
   */
  public static void appendIntPaddedAt(StringBuffer sb, int val, int minDigits, int offset)
  {
    // The sign goes in first; offset then moves past it so the digits and padding land after the
    // '-'.
    if (val < 0)
    {
      val = -val;
      sb.insert(offset++, '-');
    }

    // The multiply-shift division below is exact only for values up to 0xFFFF. Larger values fall
    // back to StringBuffer.insert.
    if (val < 0x10000)
    {

      while (true)
      {
        // y = val / 10 without a divide; the product fits in 32 unsigned bits, so >>> is exact.
        // For example, 1234 * 52429 >>> 19 = 123.
        int y = (val * 52429) >>> 19;
        // (y << 3) + (y << 1) is y * 10, so this inserts the last digit. For example, 1234 - 1230
        // = 4.
        sb.insert(offset, (char) ('0' + (val - (((y << 3) + (y << 1))))));

        val = y;
        minDigits--;

        if (val == 0)
        {
          break;
        }
      }

      // minDigits was already reduced once per digit, so only the shortfall is zero-padded. For
      // example, 7 with minDigits 3 gives "007".
      while (minDigits > 0)
      {
        minDigits--;
        sb.insert(offset, '0');
      }
    }
    else
    {
      sb.insert(offset, val); // Minimum digits ignored here
    }
  }

  /**
   * Concatenates records 1..n of the store named by the decimal id, in record order. Returns null
   * if the store is missing or any read fails, and a zero-length array for an empty store.
   */
  public byte[] loadRecords(int id) // Load asset by int ID from RMS
  {
    RecordStore rs = null;
    byte[] data = null;

    try
    {
      rs = RecordStore.openRecordStore(String.valueOf(id), false);
      if (rs != null)
      {
        int cnt = rs.getNumRecords();
        int totalLen = 0;

        for (int i = 1; i <= cnt; ++i)
        {
          totalLen += rs.getRecordSize(i); // Sum chunk sizes
        }
        // All record sizes are summed first so a single buffer of the exact total can be
        // allocated.
        System.gc(); // Nudge GC before large allocation
        data = new byte[totalLen];

        int offset = 0;
        for (int i = 1; i <= cnt; ++i)
        {
          offset += rs.getRecord(i, data, offset); // Fill destination
        }
      }
    }
    catch (Throwable e)
    {
      data = null;
    }

    if (rs != null) // Close store
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Throwable e)
      {
      }
    }
    return data;
  }

  /**
   * Replaces any store with this name. Null data only deletes it. Returns false on any failure,
   * and a partly written store may then remain.
   */
  public boolean saveRecords(int id, byte[] data) // Persist asset into RMS (chunked)
  {
    String idx = String.valueOf(id);
    RecordStore rs = null;
    boolean ok = true;
    try
    {
      // The old store is deleted rather than overwritten, so records always start again from id 1
      // in write order, which loadRecords depends on.
      String[] existing = RecordStore.listRecordStores(); // Clear previous store if present
      if (existing != null)
      {
        for (int i = 0; i < existing.length; ++i)
        {
          if (idx.equals(existing[i]))
          {
            RecordStore.deleteRecordStore(idx);
            break;
          }
        }
      }
      if (data != null)
      {
        rs = RecordStore.openRecordStore(idx, true);
        int maxChunk = 317952; // Maximum bytes per record
        // For example, 700000 bytes gives 3 records: 317952, 317952 and 64096. An empty array
        // creates the store with no records.
        int chunks = (data.length + maxChunk - 1) / maxChunk; // Rounded-up chunk count
        int offset = 0;
        for (int c = 1; c <= chunks; ++c) // Write in chunks
        {
          int chunk = data.length - offset;
          if (chunk > maxChunk)
          {
            chunk = maxChunk;
          }
          rs.addRecord(data, offset, chunk);
          offset += chunk;
        }
      }
    }
    catch (Throwable e)
    {
      ok = false;
    }
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Throwable e)
      {
      }
    }
    return ok;
  }

  synchronized void markClosing(boolean force) // Initiate closing sequence (idempotent)
  {
    // Only the first call sets the flags; later calls do nothing.
    if (!disposed)
    {
      disposed = true;
      stopping = true;
      closing = true;
      releasing = true;
    }
  }

  private void initResources()
  {
    // Empty hook
  }

  private void initInput()
  {
    // Empty hook
  }

  public static void drawRGB(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
  {
    g.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
  }

  public static void getRGB(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height)
  {
    image.getRGB(rgb, offset, scanLength, x, y, width, height);
  }

  // ------------------------------------------------------------------------
  // Input event handling (physical -> virtual key codes)
  // ------------------------------------------------------------------------
  protected void keyPressed(int keyCode)
  {
    int translated = mapKey(keyCode);
    setKey(translated, true);
    super.keyPressed(translated);
  }

  protected void keyReleased(int keyCode)
  {
    int translated = mapKey(keyCode);
    setKey(translated, false);
    super.keyReleased(translated);
  }

  protected void keyRepeated(int keyCode)
  {
    super.keyRepeated(keyCode);
  }

  /**
   * Key events build up in nextKeyState between swaps; the swap makes them readable through
   * keyState for the coming frame.
   */
  public void swapKeyState() // Swap state/nextState arrays and refresh edges
  {
    synchronized (keyLock)
    {
      prepareKeys();
      byte[] tmp = keyState;
      keyState = nextKeyState;
      nextKeyState = tmp;
      for (int i = 0; i < 128; ++i)
      {
        // The new write buffer keeps only the held bit. Press counts and the released bit start
        // from zero each frame, while a key still down stays held.
        nextKeyState[i] = (byte) (keyState[i] & 0x40);
        if ((keyState[i] & 0x3f) != 0)
        {
          // A key pressed during the frame counts as held for that frame even if it was released
          // before the swap.
          keyState[i] |= 0x40; // Maintain held flag while held
        }
      }
      keyChanged = keyPendingChange;
      keyPendingChange = false;
      tickC = tickB = tickA = 1; // Reset counters
      endFrame();
    }
  }

  /**
   * Index 0 is never a valid key, so it is skipped.
   */
  public void clearKeys() // Reset all key states & edges
  {
    synchronized (keyLock)
    {
      for (int i = 1; i < 128; ++i)
      {
        if ((keyState[i] & 0x40) != 0)
        {
          // Held keys get only the released bit, which drops their held bit. A later physical
          // release of such a key is then ignored by updateKey.
          nextKeyState[i] = (byte) 0x80;
        }
        else
        {
          nextKeyState[i] = 0;
        }
        keyState[i] = 0;
      }
      keyChanged = keyPendingChange = false;
      tickC = tickB = tickA = 1;
    }
  }

  public boolean isPressed(byte code) // True if pressed since the last swap (low six bits mask)
  {
    return hasFlag(code, (byte) 0x3F);
  }

  public boolean wasPressed(byte code) // True while held (bit6)
  {
    return hasFlag(code, (byte) 0x40);
  }

  public boolean hasKeyChanged() // True if any key edges occurred last swap
  {
    return keyChanged;
  }

  // Inject synthetic key press (action or numeric digit); validates range ±64
  public void pressKey(byte code)
  {
    int idx = keyIndex(code);
    if (idx > 0)
    {
      updateKey(idx, true);
    }
  }

  // Inject synthetic key release
  public void releaseKey(byte code)
  {
    int idx = keyIndex(code);
    if (idx > 0)
    {
      updateKey(idx, false);
    }
  }

  /**
   * Codes 1..63 map to themselves and -1..-64 map to 64..127. For example, -1 gives 64 and -64
   * gives 127. Zero and anything outside -64..63 give -1.
   */
  private int keyIndex(int code) // Normalize virtual key code to array index (1..127)
  {
    if (code == 0 || code >= 64 || code < -64)
    {
      return -1; // Out-of-range
    }
    else
    {
      if (code < 0)
      {
        code = 63 - code; // Map negative action codes into upper band
      }
      return code;
    }
  }

  private boolean hasFlag(byte code, byte mask) // Generic flag test wrapper
  {
    return (getKeyState(code) & mask) != 0;
  }

  private byte getKeyState(byte code) // Raw state retrieval
  {
    int idx = keyIndex(code);
    byte state = 0;
    if (idx >= 0)
    {
      state = keyState[idx];
    }
    return state;
  }

  private int mapKey(int code)
  {
    return code;
  }

  // Register key press
  private void setKey(int code, boolean pressed)
  {
    if (code != 0)
    {
      synchronized (keyLock)
      {
        // The ignore list is consulted only for presses, and only for this flag.
        if (pressed) // Apply ignore list filter
        {
          boolean ignored = false;
          if (ignoredKeys != null)
          {
            for (int i = ignoredKeys.length - 1; i >= 0; --i)
            {
              if (code == ignoredKeys[i])
              {
                ignored = true;
                break;
              }
            }
          }
          if (!ignored)
          {
            keyPendingChange = true;
          }
        }
        // Several virtual indices may share one device code; all of them are updated. Only indices
        // 1..63 are reachable this way, and the upper band comes only from pressKey with a
        // negative code.
        for (int i = 1; i < 64; ++i) // Scan all virtual keys assigned to this physical code
        {
          if (keyCodes[i] == code)
          {
            // Auto-repeat presses while the key is already held in this buffer are not counted
            // again; a release always goes through.
            if (!pressed || (nextKeyState[i] & 0x40) == 0) // Only update if not previously pressed edge
            {
              updateKey(i, pressed);
            }
          }
        }
      }
    }
  }

  private void updateKey(int idx, boolean pressed) // Update a single index (bit manipulation)
  {
    synchronized (keyLock)
    {
      byte timer = (byte) (nextKeyState[idx] & 0x3f); // Extract the press count bits
      if (pressed)
      {
        // The count lives in six bits, so it stops at 63.
        if (timer < 63)
        {
          ++timer;
        }
        nextKeyState[idx] = (byte) (timer | 0x40); // Set held
        keyPendingChange = true;
      }
      else if ((nextKeyState[idx] & 0x40) != 0)
      {
        // Replacing the byte with count | 0x80 clears the held bit. A release of a key that is not
        // held is ignored.
        nextKeyState[idx] = (byte) (timer | 0x80); // Set released
      }
    }
  }

  private void prepareKeys()
  {
    // Empty hook
  }

  private void endFrame()
  {
    // Empty hook
  }

  private void onInit()
  {
    // Empty hook
  }

  public void onData(int id, byte[] data)
  {
    // Default no-op
  }

  private void onStart()
  {
    // Hook
  }

  private void onLayoutChanged() // Called after the view layout changes
  {
    // Hook
  }

  private void onPause()
  {
    // Hook
  }

  public int getFrameDelay()
  {
    return frameDelay;
  }

  private void clampFrameDelays() // Clamp initial frame rate bounds (sanity)
  {
    // Accepts min and max given in either order; min becomes at least 0 and max at least 1.
    minFrameDelay = Math.min(initialMin, initialMax);
    minFrameDelay = Math.max(minFrameDelay, 0);

    maxFrameDelay = Math.max(initialMin, initialMax);
    maxFrameDelay = Math.max(maxFrameDelay, 1);
  }

  private long now()
  {
    return System.currentTimeMillis();
  }

  /**
   * Keeps frames at least minFrameDelay apart by building up the shortfall in timingError and
   * paying it back in sleeps. frameDelay is always left within minFrameDelay..maxFrameDelay.
   */
  private void throttleFrame() // Anti-fluctuation frame pacing
  {
    long current = now();
    // Set after a pause or when hidden, so the gap since the last frame is not taken as a slow
    // frame. onEvent(0) in run() sets it before the first frame, so lastTickTime is never read
    // while still zero.
    if (resetTiming)
    {
      resetTiming = false;
      frameDelay = minFrameDelay;
      timingError = 0;
      if (profiling)
      {
        profileReset = true;
      }
    }
    else
    {
      int delta = (int) (current - lastTickTime);
      int adjusted = delta;
      if (adjusted < minFrameDelay)
      {
        adjusted = minFrameDelay;
      }

      if (profiling)
      {
        profile[1] = delta;
      }

      // A clock that steps backwards counts as a zero-length frame; the profiler still sees the
      // raw value.
      if (delta < 0)
      {
        delta = 0;
      }
      // Never negative for delta >= 0. For example, with a 52 ms minimum a 20 ms frame adds 32.
      int diff = adjusted - delta;
      if (diff > 250)
      {
        diff = 250;
      }
      else
      {
        if (diff < -250)
        {
          diff = -250;
        }
      }
      timingError += diff;
      if (timingError > 500)
      {
        timingError = 500;
      }
      else
      {
        if (timingError < -500)
        {
          timingError = -500;
        }
      }
      // Sleeps only once the debt passes 40 ms. For example, two 20 ms frames give 64, plus 20 is
      // 84, so the loop sleeps 10 ms; about 30 ms elapsed is then taken back off, leaving 54.
      if (timingError > 40)
      {
        timingError -= -delta;
        sleep(timingError / 8);
        current = now();
        int realDelta = Math.max((int) (current - lastTickTime), 0);
        if (profiling)
        {
          int slice = timingError / 8;
          int expected = profile[1] + slice;
          if (realDelta >= expected)
          {
            profile[4] = realDelta - expected;
            profile[3] = 0;
          }
          else
          {
            profile[4] = 0;
            profile[3] = expected - realDelta;
            slice -= expected - realDelta;
          }
          profile[2] = slice;
        }
        timingError += -realDelta;
      }
      else if (profiling)
      {
        profile[2] = 0;
        profile[4] = 0;
        profile[3] = 0;
      }
      if (adjusted > maxFrameDelay)
      {
        frameDelay = maxFrameDelay;
      }
      else
      {
        frameDelay = adjusted;
      }
      if (profiling)
      {
        profile[5] = frameDelay;
      }
    }
    lastTickTime = current;
  }

  private final void updateEngine() // Hook before the engine step
  {
  }

  private void setupLayout() // Empty layout hook
  {
  }

  private void checkVisibility() // Empty per-frame hook
  {
  }

  private void resetCounters() // Empty startup hook
  {
  }

  public final void paint(Graphics g)
  {
    // A paint that cannot be shown now turns into a full repaint later.
    if (!isShown() || g == null)
    {
      this.repaintNeeded = true;
      return;
    }

    // Draws only when the run loop asked for this frame; other system paint calls are skipped.
    if (!painting)
    {
      return;
    }

    int canvasWidth = getCanvasWidth();
    int canvasHeight = getCanvasHeight();

    if ((canvasWidth != viewWidth) || (canvasHeight != viewHeight)) // Center logical view inside device canvas
    {
      int offset;
      // Black borders around the view are drawn only on full repaints. The remaining frames draw
      // inside the view clip.
      if (this.fullRepaint)
      {
        offset = (canvasHeight - viewHeight + 1) >>> 1;
        g.setColor(0xFF000000);
        if (offset > 0)
        {
          if (offsetY > 0)
          {
            g.fillRect(0, 0, canvasWidth, offsetY);
          }
          g.fillRect(0, canvasHeight - offset, canvasWidth, offset);
        }
        offset = (canvasWidth - viewWidth + 1) >>> 1;
        if (offset > 0)
        {
          if (offsetX > 0)
          {
            g.fillRect(0, offsetY, offsetX, viewHeight);
          }
          g.fillRect(canvasWidth - offset, offsetY, offset, viewHeight);
        }
      }
      g.translate(offsetX, offsetY);
    }

    clipView(g);
    drawFrame(g);
    // Clearing this tells the run loop's wait that the frame has been drawn.
    painting = false;

    // While a show or hide is pending, the whole canvas is covered in white over the frame; the
    // translation is reset so the fill ignores the view offset.
    if (pendingShow == 1 || pendingShow == 2)
    {
      g.setColor(0xFFFFFFFF);
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
    }
  }

  public void setViewSize(int width, int height) // Configure logical view (non-positive means full canvas)
  {
    repaintNeeded = true; // Schedule repaint
    int canvasWidth = getCanvasWidth();
    int canvasHeight = getCanvasHeight();
    if (width <= 0)
    {
      width = canvasWidth;
    }
    if (height <= 0)
    {
      height = canvasHeight;
    }
    viewWidth = width;
    viewHeight = height;
    // Centres the view. Negative offsets get +1 before the arithmetic shift so that they round
    // toward zero. For example, 160x200 in 176x204 gives offsets 8 and 2, and a width of 179 gives
    // -1.
    offsetX = canvasWidth - viewWidth;
    offsetY = canvasHeight - viewHeight;
    if (offsetX < 0)
    {
      ++offsetX;
    }
    if (offsetY < 0)
    {
      ++offsetY;
    }
    offsetX = offsetX >> 1; // center
    offsetY = offsetY >> 1;
    onLayoutChanged();
  }

  public void clipView(Graphics g) // Clip rendering to view rect (virtual origin 0,0)
  {
    g.setClip(0, 0, viewWidth, viewHeight);
  }

  public int getCanvasWidth()
  {
    // Fixed size used for layout no matter what the device reports.
    return 176;
  }

  public int getCanvasHeight()
  {
    return 204;
  }

  public int getViewWidth()
  {
    return viewWidth;
  }

  public int getViewHeight()
  {
    return viewHeight;
  }

  public int getOffsetX()
  {
    return offsetX;
  }

  public int getOffsetY()
  {
    return offsetY;
  }

  public void setOffsetYValue(int off)
  {
    offsetY = off;
    onLayoutChanged();
  }

  public void requestRepaint() // Request full repaint cycle
  {
    this.repaintNeeded = true;
  }

  protected void sizeChanged(int w, int h)
  {
    requestRepaint();
    sizeDirty = true;
  }

  private void resetState() // Hook per frame
  {
  }

  private boolean checkPaused() // Always false
  {
    return false;
  }

  public void onEvent(int input) // Central visibility state machine
  {
    // Exit: stops the thread and sound, then ends the MIDlet, unless already stopped.
    if (input == 3)
    {
      if (GameCanvas.state == 4)
      {
        return;
      }
      stopGame();
      midlet.notifyDestroyed();
    }
    // Start, hide and show all reset timing and keys and force a full repaint. Other codes, such
    // as 5, fall through with no effect.
    if (input == 0 || input == 1 || input == 2)
    {
      repaintNeeded = true;
      resetTiming = true;
      clearKeys();
      onPause();
    }
  }

  private void stopGame()
  {
    // Set first so the run loop sees it and leaves at its next check.
    GameCanvas.state = 4; // Mark stopped
    thread = null; // Drop reference
    ResourceLoader.release(); // Release pools
    if (engine != null)
    {
      engine.shutdown();
    }
  }

  public final void hideNotify()
  {
    setVisibility(1);
  }

  public final void showNotify()
  {
    setVisibility(2);
    shown = true;
  }

  public void setVisibility(int state)
  {
    if (GameCanvas.state == 4) // Already stopped
    {
      return;
    }
    if (state == 3) // Immediate exit request
    {
      onEvent(state);
      return;
    }
    // Show/hide is only queued, for handleVisibility to process on the game thread. Requests made
    // before the loop is running are dropped.
    if (state == 1 || state == 2) // Show/hide logic (queue request)
    {
      if (GameCanvas.state == 3)
      {
        if (thread == null)
        {
          pendingShow = state;
          hideTime = System.currentTimeMillis();
        }
        else
        {
          // Locks on the same object handleVisibility uses when consuming pendingShow, so a new
          // request cannot be lost between its check and its clear.
          synchronized (thread)
          {
            pendingShow = state;
            hideTime = System.currentTimeMillis();
          }
        }
      }
    }
    else
    {
      onEvent(state); // Other states (e.g., interruptions)
    }
  }

  /**
   * Runs on the game thread and blocks it until no request is pending. Any request pauses once. A
   * show resumes only when the canvas is visible and at least 750 ms have passed since the last
   * request; every new request restarts that wait.
   */
  private void handleVisibility() // Processes pendingShow (hide/show transitions)
  {
    Thread mainThread;

    while (pendingShow != -1)
    {
      if (lastShowState != 1) // First hide phase (pause)
      {
        if (engine != null)
        {
          engine.stop(-1);
        }
        onEvent(1);
        lastShowState = 1;
      }

      mainThread = thread;
      if (mainThread == null)
      {
        // The thread reference is null once stopped, so the wait ends.
        return;
      }

      synchronized (mainThread) // Consume a pending hide request
      {
        if (pendingShow == 1)
        {
          pendingShow = -1;
        }
      }

      while (pendingShow == 2 && !isShown()) // Wait until the canvas is shown again
      {
        sleep(50);
      }
      while (pendingShow == 2 && isShown())
      {
        if ((int) (System.currentTimeMillis() - hideTime) < 0x2EE) // Require >= ~750ms gap
        {
          sleep(0xFA); // Short sleep to avoid spin
          continue; // Revalidate
        }

        synchronized (mainThread) // Final confirmation
        {
          if (pendingShow != 2)
          {
            // A newer request arrived while this one was waiting; the outer loop handles it.
            continue;
          }
          pendingShow = -1;
        }

        if (engine != null)
        {
          engine.stop(-1);
        }
        onEvent(2); // Resume
        lastShowState = 2;
        // Code 5 does nothing in onEvent here.
        onEvent(5);
      }
    }
  }

  private final void initInputs() // Hook
  {
  }

  private final void processInput() // Hook
  {
  }

  public void resize(int width, int height)
  {
    setViewSize(width, height);
  }

  public void setBounds(int width, int height) // Alias wrappers
  {
    setViewSize(width, height);
  }

  public int getViewW()
  {
    return getViewWidth();
  }

  public int getViewH()
  {
    return getViewHeight();
  }

  public int getViewOffsetX()
  {
    return getOffsetX();
  }

  public int getViewOffsetY()
  {
    return getOffsetY();
  }

  public void adjustOffsetY(int off)
  {
    setOffsetYValue(off);
  }

  // ------------------------------------------------------------------------
  // Core main loop (runs in its own thread started by constructor)
  // ------------------------------------------------------------------------
  public final void run()
  {
    // Nothing, including state 3, happens until the canvas has been shown once.
    while (!shown) // Wait until showNotify()
    {
      sleep(0x32);
    }

    initResources();
    onStart();
    resetCounters();
    onInit();
    sizeDirty = false;

    checkPaused();
    GameCanvas.state = 3; // Running
    onEvent(0);

    while (GameCanvas.state != 4) // Main loop until stopped
    {
      resetState();
      initInput();
      initInputs();
      handleVisibility();

      if (!isShown()) // When not visible, run lightweight idle
      {
        sleep(0x64);
        // Hidden time must not count toward frame pacing.
        resetTiming = true;
      }
      else
      {
        throttleFrame(); // Pacing
        processInput();

        checkVisibility();
        processPending(); // Deliver async callbacks / tasks

        update(); // Game logic

        // update() or another thread may have called onEvent(3).
        if (GameCanvas.state == 4) // Logic may stop
        {
          break;
        }

        if (engine != null && isShown()) // Audio engine step
        {
          updateEngine();
          engine.run();
        }

        if (GameCanvas.state == 4) // Another stop check
        {
          break;
        }

        if (isShown())
        {
          // The first frame after a repaint request also redraws the borders.
          fullRepaint = repaintNeeded; // Full or lazy repaint
          repaintNeeded = false;
          painting = true;

          long paintStart = System.currentTimeMillis();

          do
          {
            repaint();
            serviceRepaints();

            // Waits up to 250 ms for paint() to clear painting, polling every 20 ms. On timeout,
            // the next frame becomes a full repaint.
            if (painting) // Wait / timeout loop
            {
              if ((int) (System.currentTimeMillis() - paintStart) <= 250 && isShown())
              {
                Thread.yield();
                if (!painting)
                {
                  break;
                }
                sleep(20);
                continue;
              }
              repaintNeeded = true; // Timed out; request repaint again
              break;
            }
            break;
          }
          while (painting);

          painting = false;
        }
      }

      Thread.yield();
    }

    if (GameCanvas.state == 4) // Release singleton
    {
      instance = null;
    }
  }

  // ------------------------------------------------------------------------
  // Constructor: initializes MIDlet, threading, default viewport
  // ------------------------------------------------------------------------
  public GameCanvas(MIDlet midlet)
  {
    setFullScreenMode(true); // Hide status/title bars
    startTime = System.currentTimeMillis();
    instance = this; // Register singleton

    this.midlet = midlet; // Retain MIDlet
    state = 0; // Inactive
    shown = false; // Not yet displayed

    // The thread starts before the view is set up; run() does nothing until the canvas has been
    // shown.
    thread = new Thread(this); // Create logic/render thread
    thread.start();

    clampFrameDelays(); // Normalize timing bounds
    setupLayout();
    setViewSize(-1, -1); // Use full canvas
  }

  // ------------------------------------------------------------------------
  // Static key mapping table initialization
  // Virtual key index -> device key code
  // ------------------------------------------------------------------------
  static
  {
    keyCodes[1] = -1;
    keyCodes[2] = -2;
    keyCodes[3] = KEY_POUND;
    keyCodes[5] = -5;
    keyCodes[6] = -6;
    keyCodes[7] = -23;
    keyCodes[8] = -20;
    keyCodes[9] = -10;
    keyCodes[10] = KEY_STAR;
    keyCodes[13] = -100;
    keyCodes[14] = -101;
    for (int i = 0; i < 10; ++i) // Digits 0-9
    {
      keyCodes[16 + i] = KEY_NUM0 + i;
    }
    keyCodes[27] = -21;
    keyCodes[29] = -22;
  }
}
