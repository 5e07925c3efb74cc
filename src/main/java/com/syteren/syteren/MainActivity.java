/*
 * Runs a card game on a SurfaceView, with one background thread that does all timing, game logic
 * and drawing. onCreate loads a scaled splash bitmap, and the thread draws it once and then builds
 * the CardTable. After that the thread sleeps for one base tick, takes in touches or Back presses
 * queued by the UI thread, and advances a fixed table of ScheduledTask timers. When no task is
 * active it runs the stage script, then compacts the table and redraws the dirty screen regions.
 * The base tick is the GCD of all task periods, and each task counts whole ticks toward its own
 * interval.
 */
package com.syteren.syteren;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Random;

// The application's main Activity.

public class MainActivity extends Activity {
    public static GameView surfaceView;
    public static RelativeLayout rootLayout;

    /**
     * Asset manager.
     */
    public static AssetManager assets;

    /**
     * Application context for services requiring a long-lived context.
     */
    public static Context appContext;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean dirty;
    public static ScaledSprite backdrop;
    static CardTable game;
    static AdManager ads;
    private static int gcd;

    /**
     * The message goes through a static field, so a second call made before the UI thread runs
     * showToast replaces the first text, and only one toast shows.
     */
    public void showToast(String txt) {
        MainActivity.toastMessage = txt;
        runOnUiThread(showToast);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These statics are shared with the render thread and other classes, so they must be set
        // before the GameView exists and its surface starts the thread.
        random  = new Random();
        assets = getResources().getAssets();
        appContext = getApplicationContext();
        prefs = getPreferences(MODE_PRIVATE);
        Display display = getWindowManager().getDefaultDisplay(); 
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        backdrop=new ScaledSprite();
        backdrop.bitmap = ScaledSprite.loadBitmap(assets, "logo.png");
        // Scales the splash bitmap to the full screen size, which drawBackdrop applies through a
        // matrix.
        backdrop.setSize(screenWidth,screenHeight);
        surfaceView = new GameView(this);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width in density-independent pixels picks the layout. For example, 1200 px at density 2
        // gives 600, so the banner and surface share a RelativeLayout. 1080 px at density 3 gives
        // 360, so the surface alone fills the window.
        if ((MainActivity.screenWidth /metrics.density)>=400) {
            ads=new AdManager(this, true,metrics);
            rootLayout = new RelativeLayout(this);
            if (AdManager.bannerAd!=null)
            rootLayout.addView(AdManager.bannerAd,AdManager.bannerLayoutParams);
            rootLayout.addView(surfaceView);
            setContentView(rootLayout);
        } else {
            ads=new AdManager(this, false,metrics);
            setContentView(surfaceView);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
            // Runs only after the render thread has drawn and released the splash backdrop, which
            // happens just before initGame. Before that point there is no game state to save.
            if (backdrop==null) {
                if (surfaceView.renderThread != null)
                    surfaceView.renderThread.paused = true;
                if (CardTable.GameState.loaded)
                    CardTable.GameState.saveState();
                // Sound is paused or resumed only when the first game-state entry is 1 and a
                // SoundPool exists.
                if (CardTable.GameState.state[0] == 1)
                    if (CardTable.soundPool != null)
                        CardTable.soundPool.autoPause();
                ads.pauseBanner();
            }
    }

    @Override
    public void onResume() {
        // Interrupting wakes the thread from its long 5000 ms sleep, which it enters while paused.
        if (surfaceView.renderThread!=null) {
            surfaceView.renderThread.paused = false;
            surfaceView.interruptRender();
        }
        if (CardTable.GameState.state[0]==1)
            if (CardTable.soundPool!=null)
                CardTable.soundPool.autoResume();
        super.onResume();
        ads.resumeBanner();
    }

    @Override
    protected void onDestroy() {
        if (surfaceView != null) {
            if (surfaceView.renderThread!=null) {
                surfaceView.renderThread.stopRendering();
                surfaceView.renderThread=null;
            }
        }
        CardTable.release();
        CardTable.stopSounds();
        super.onDestroy();
        ads.destroyBanner();
        // Ends the whole process, so the static state above does not carry over to a later launch.
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is taken by the game except when nextStage is 0 or 10. In those two cases it
            // falls through to the default Activity handling. The key is queued for the render
            // thread rather than handled here.
            if (StageScript.nextStage != 0 && StageScript.nextStage != 10) {
                AdManager.interstitialOpen=false;
                surfaceView.interruptRender();
                pendingKey = keyCode;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Owns the loop that must be the only writer of the task table. It runs the splash once, then
     * ticks until stopRendering clears running. Paused and AdManager.interstitialOpen switch it to
     * an idle sleep.
     */
    class RenderThread extends Thread {
        public boolean running = false;
        private SurfaceHolder surfaceHolder;
        public boolean paused = false;

        public RenderThread(SurfaceHolder surfaceHolder, Resources resources) {
            this.surfaceHolder = surfaceHolder;
        }
        public void stopRendering() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            Canvas c = null;
            // If lockCanvas gives null, drawBackdrop throws, the empty catch keeps backdrop set,
            // and this loop tries again. Once the draw succeeds, backdrop is nulled and the
            // finally block calls initGame exactly once.
            while (backdrop!=null) {
                try {
                    c = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        drawBackdrop(c);
                        backdrop.recycle();
                        backdrop=null;
                    }
                } catch (NullPointerException e) {

                } finally {
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                    if (backdrop==null)
                        initGame();
                }
            }
            // Stage 10 restarts with a fresh round: stageResult -1 lets the script advance, and
            // clearTasks flags a recalculation.
            if (StageScript.nextStage == 10) {
                stageResult=-1;
                DurakTable.resetRound();
                clearTasks();
            }
            dirty=true;
            // 255 sets every region bit, so the first frame redraws the whole surface with no
            // clip.
            int redrawRegions=255;
            long prev=System.currentTimeMillis();
            Paint paint = new Paint();
            paint.setColor(0xff00ff00);
            paint.setTextSize(screenHeight*1f/25);
            // Starts at 100 ms until updatePeriods derives the real tick. recalcRequested makes
            // the stage script run on the first pass.
            timeStep=100;
            recalcRequested=true;
            Rect clip= new Rect();
            while (running) {
                boolean inputHandled;
                frameDelay=timeStep;
                boolean wakeRequested= false;
                int wasInterrupted;
                // Loops until a sleep ends on its own, or until an interrupt brings work: handled
                // input or a pending recalculation. An interrupt with nothing to do goes back to
                // sleep.
                do {
                    wasInterrupted=0;
                    try {
                        // frameDelay of -1 means no timed tasks, so the thread waits for an
                        // interrupt. When it sleeps on a tick, it subtracts the time already spent
                        // since prev so ticks stay evenly spaced. For example, with a 100 ms tick
                        // and 30 ms spent, it sleeps 70 ms.
                        if (frameDelay!=-1 && !paused && !AdManager.interstitialOpen) {
                            long wake = System.currentTimeMillis() - prev;
                            if (wake < frameDelay) {
                                frameDelay -= wake;
                                sleep(frameDelay);
                            }
                        } else {
                            // stopRendering clears running and interrupts, so the catch below
                            // resets prev and the check for running returns.
                            do sleep(5000); while (running);
                        }
                    } catch (InterruptedException e) {
                        // interrupted by input or when resumed
                        e.printStackTrace();
                        prev=System.currentTimeMillis();
                        wasInterrupted=1;
                    }
                    if (!running)
                        return;
                    // A coordinate of -1 marks no pending touch. Each queued input is cleared
                    // after being passed to the game.
                    inputHandled=pendingTouchX!=-1 && pendingTouchY!=-1;
                    if (inputHandled) { // Handle touches
                        inputHandled=game.handleTouch(pendingTouchX,pendingTouchY,touchAction);
                        pendingTouchX=-1;
                        pendingTouchY=-1;
                    }
                    if (pendingKey!=-1) {
                        inputHandled = game.handleBack(pendingKey);
                        pendingKey=-1;
                    }
                    // A queued Back result replaces the touch result when both arrive in the same
                    // wake.
                    wakeRequested=inputHandled || recalcRequested;
                }  while (wasInterrupted==1 && !wakeRequested);
                prev=System.currentTimeMillis();
                // Tasks may register and stop only while this is false, which covers the tick loop
                // and stage script below. Calls at any other time throw.
                tasksBlocked=false;
                int taskCount= MainActivity.taskCount;
                int timedCount=0;
                int alignedCount=0;
                for (int i = 0; i < taskCount; i++) {
                    ScheduledTask task = tasks[i];
                    if (task != null && task.period >= 0) {
                        timedCount++;
                        // delayLeft is counted in milliseconds, so each tick removes one timeStep.
                        // The task starts counting ticks only once the delay runs out.
                        if (task.delayLeft > 0) {
                            task.delayLeft -= timeStep;
                            if (task.delayLeft > 0)
                                continue;
                        }
                        // elapsed counts ticks. For example, a 300 ms period on a 100 ms tick
                        // gives interval 3, so the action runs on every third tick.
                        task.elapsed++;
                        if (task.elapsed >= task.interval) {
                            task.firedCount++;
                            // register sets firedCount to -1, so the first firing makes it 0, and
                            // onFirstFire runs once before being cleared.
                            if (task.firedCount == 0 && task.onFirstFire != null) {
                                task.onFirstFire.run();
                                task.onFirstFire = null;
                            }
                            task.action.run();
                            task.elapsed = 0;
                            // A task's flag chooses which screen regions this frame redraws: 1 is
                            // the table area and 2 is the panel below panelY.
                            redrawRegions|=task.flag;
                        }
                        // Counts tasks at the start of an interval. When all are there and the
                        // tick differs from the GCD, updatePeriods may safely grow the tick.
                        if (task.elapsed == 0 || task.repeatCount > 0)
                            alignedCount++;
                    }
                }
                if (gcd!=timeStep && timedCount==alignedCount)
                    dirty=true;
                // Set when an active task is stopped or deactivated, and by clearTasks, resetTasks
                // and thread start.
                if (recalcRequested) {
                    // Runs the stage script until some active task exists. A new stage is entered
                    // only when the stage result is -1. A non-negative rewindStage rewinds through
                    // resetTasks.
                    while (!hasActiveTasks()) {
                        if (stageResult == -1) {
                            StageScript.advanceStage();
                        }
                        stageResult=StageScript.currentStage.action.execute();
                        if (rewindStage!=-1)
                            resetTasks();
                    }
                    recalcRequested = false;
                }
                tasksBlocked=true;
                int removals=0;
                for (int i=0;i<MainActivity.taskCount;i++)
                    if (tasks[i]==null) removals++;
                // Stopped tasks leave null slots. This pass moves them to the end while keeping
                // the order of the others. For example, [A, null, B] with count 3 becomes [A, B,
                // null] with count 2.
                if (removals>0) {
                    // compact the task list, moving empty slots to the end
                    boolean sorted=false;
                    int i;
                    do {
                        sorted=true;
                        for (i = 0; i < MainActivity.taskCount - 1; i++)
                            if (tasks[i] == null && tasks[i + 1] != null) {
                                tasks[i] = tasks[i + 1];
                                tasks[i + 1] = null;
                                sorted = false;
                            }
                    } while (!sorted);
                    MainActivity.taskCount-=removals;
                    dirty=true;
                }
                // Registering, changing a period or compaction marks periods dirty, so tick and
                // intervals are recomputed once per frame.
                if (dirty) {
                    updatePeriods();
                    dirty = false;
                }
                if (redrawRegions>0) {
                    c = null;
                    Rect dirtyRect=null;
                    // A single region bit clips the lock to that part of the screen. Any other
                    // mix, including 3 or 255, locks the full canvas.
                    if (redrawRegions==1) {
                        clip.set(0,0,screenWidth,DurakTable.panelY);
                        dirtyRect=clip;
                    } else  if (redrawRegions==2) {
                        clip.set(0,DurakTable.panelY,screenWidth,screenHeight);
                        dirtyRect=clip;
                    }
                    try {
                        c = surfaceHolder.lockCanvas(dirtyRect);
                        synchronized (surfaceHolder) {
                            // The table region is drawn as layers: the table, then the animation
                            // buffer, the speech bubbles, and the info popup on top.
                            if ((redrawRegions&1)>0) {
                                CardTable.drawTable(c);
                                if (CardTable.Animations.mode != 0)
                                    c.drawBitmap(CardTable.Animations.buffer, CardTable.Animations.bufferX, CardTable.Animations.bufferY, null);
                                if (BubbleManager.count > 0)
                                    BubbleManager.drawAll(c);
                                if (DurakTable.infoPopup.visible) {
                                    c.drawBitmap(DurakTable.infoPopup.bitmap, DurakTable.infoPopup.currentX, DurakTable.infoPopup.currentY, null);
                                }
                            }
                            if ((redrawRegions & 2) > 0) {
                                if (DurakTable.panelY < screenHeight) {
                                    c.drawBitmap(DurakTable.backgroundBitmap, 0, DurakTable.panelY, null);
                                }
                            }
                        }
                    } catch (NullPointerException e) {

                    } finally {
                        if (c != null) {
                            surfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                    // A null canvas throws inside the draw and is caught, but the regions are
                    // still cleared, so that frame is skipped.
                    redrawRegions=0;
                }
            }
        }
    }

    public class GameView extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * A new thread is built on each surface creation and joined on each destruction, so at
         * most one runs per surface.
         */
        private RenderThread renderThread;

        public void interruptRender() {
            renderThread.interrupt();
        }

        public GameView(Context context) {
            super(context);
            getHolder().addCallback(this);
            getHolder().setFormat(PixelFormat.RGBA_8888);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            MainActivity.this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            renderThread = new RenderThread(getHolder(), getResources());
            renderThread.running = true;
            renderThread.start();
        }
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
        public void surfaceDestroyed(SurfaceHolder holder) {
            // timeStep is set to zero while the thread is stopped and joined, then restored. The
            // join is retried until it succeeds despite interrupts.
            int oldTimeStep=timeStep;
            timeStep=0;
            renderFlags=0;
            renderThread.stopRendering();
            boolean retry = true;
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            timeStep=oldTimeStep;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the press is queued. The latest press replaces any one not yet taken, and the
            // interrupt wakes the render thread to handle it. Returning true keeps the gesture
            // coming to this view.
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                AdManager.interstitialOpen=false;
                touchAction=event.getAction();
                pendingTouchX = (int) event.getX();
                pendingTouchY = (int) event.getY();
                renderThread.interrupt();
            }
            return true;
        }
    }    
    public static Random random;

    /**
     * Draws the splash bitmap stretched by the scale factors ScaledSprite computed from the screen
     * size.
     */
    public static void drawBackdrop(Canvas g) {
        Matrix matrix = new Matrix();
        matrix.setScale(backdrop.scaleX, backdrop.scaleY);
        matrix.postTranslate(0,0);
        g.drawBitmap(backdrop.bitmap,matrix,null);
    }

    /**
     * Runs on the render thread, after the splash is drawn, with tasksBlocked still false so the
     * game can register its first tasks.
     */
    public void initGame() {
        CardTable.tableFont = Typeface.createFromAsset(assets, "impact.ttf");
        game = new CardTable();
        game.init(MainActivity.this);
    }

    /**
     * Only non-null entries with active set count. Inactive tasks still tick but do not hold off
     * the stage script.
     */
    public static boolean hasActiveTasks() {
        for (int i = 0; i < taskCount; i++)
            if (tasks[i] != null)
                if (tasks[i].active)
                    return true;
        return false;
    }

    /**
     * Expects every slot below taskCount to be filled. Unlinking next and onStop means later stops
     * start no follow-on tasks.
     */
    public static void clearTasks() {
        for (int i = 0; i < taskCount; i++) {
            tasks[i].active=false;
            tasks[i].next=null;
            tasks[i].onStop=null;
        }
        recalcRequested=true;
    }

    /**
     * Stops only the child chains, empties the table, and restores the stage saved in
     * rewindStage.
     */
    private static void resetTasks() {
        // stop(true) only clears the chain hanging off each task, so the slot is nulled here
        // instead of compacted later.
        for (int i=0;i<taskCount;i++)
            if (tasks[i]!=null) {
                tasks[i].stop(true);
                tasks[i]=null;
            }
        taskCount=0;
        Cursor.index = 0;
        BubbleManager.count = 0;
        StageScript.nextStage=rewindStage;
        rewindStage=-1;
        stageResult=-1;
        recalcRequested=true;
    }

    /**
     * Finds the greatest common divisor of the positive entries and overwrites the array as it
     * works. Zero entries are ignored. For example, [100, 300, 250] uses 100 as the smallest: 300
     * becomes 0 and 250 becomes 50. The next pass uses 50, 100 becomes 0, and the result is 50.
     */
    public static int gcd(int ar[],int count) {
        int smallestPositive=Integer.MAX_VALUE;
        int positiveCount=0;
        int i;
        // repeat until every value divides evenly by the smallest one
        for (;;) {
            for (i=0;i<count;i++)
                if (smallestPositive>ar[i] && ar[i]>0)
                    smallestPositive=ar[i];
            // Reduces each larger positive value modulo the smallest one. Values that hit zero
            // leave the count, and values equal to the smallest are skipped.
            for (i=0,positiveCount=0;i<count;i++)
                if (ar[i]!=smallestPositive && ar[i]>0) {
                    positiveCount++;
                    ar[i]%=smallestPositive;
                    if (ar[i]==0)
                        positiveCount--;
                }
            if (positiveCount==0)
                return smallestPositive;
        }
    }

    /**
     * These are JNI entry points into the library loaded by the static block below. They need that
     * library before the first call.
     */
    public native int nat_do_move(int[] state, int move);

    public native int[] nat_get_bot_hod(int[] state, int depth, int[] weights, int averageWeight, boolean[] known);

    public native int[] nat_get_main_log();

    public native int[] nat_get_mass_hodov(int[] state);

    public native void nat_reset_main_log();

    public native String native_init();

    public native void take_cards(int[] state, int first);

    public static final Bitmap.Config bitmapConfig=Bitmap.Config.ARGB_8888;

    static {
        // Runs when the class is first loaded, before any native method can be called.
        System.loadLibrary("durak_nat");
    }

    /**
     * A timer entry in the shared table. period is in milliseconds, interval and elapsed are in
     * ticks, and next is a task started when this one stops.
     */
    static class ScheduledTask {
        protected int taskId=0;
        protected int repeatCount=0;
        /**
         * -1 marks an untimed task: the tick loop and GCD skip it, though it still holds a slot
         * and can be active.
         */
        private int period=-1;
        int elapsed=0;// intv offset
        /**
         * Derived as period / timeStep by updatePeriods. It stays zero until the next recompute
         * after registering.
         */
        private int interval=0;
        public int delayLeft;
        private boolean running=false;
        protected int firedCount;
        public boolean active=true;
        public Runnable onStop=null;
        public Runnable onFirstFire=null;
        public Runnable action;
        public ScheduledTask next=null;
        CardTable.Seat author=null;
        /**
         * Active and delay changes pass only to sub-tasks that are running. stop empties the list.
         */
        private ScheduledTask[] subTasks= new ScheduledTask[5];
        private int subTasksCount=0;
        /**
         * Redraw bits merged into the frame's regions when this task fires. The default 1 redraws
         * the table area.
         */
        public int flag =1;

        public ScheduledTask() {}

        public ScheduledTask(int p, Runnable r) {
            period =p;
            action=r;
        }

        public ScheduledTask(Runnable r) {
            action=r;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Turning an active task off requests a recalculation, so the stage script can run if
         * nothing active remains.
         */
        public void setActive(boolean active) {
            if (this.active && !active)
                recalcRequested=true;
            this.active=active;
            for (int i=0;i<subTasksCount;i++) {
                if (subTasks[i]!=null && subTasks[i].running)
                    subTasks[i].active=active;
            }
        }

        public void setDelay(int d) {
            delayLeft=d;
            for (int i=0;i<subTasksCount;i++) {
                if (subTasks[i]!=null && subTasks[i].running)
                    subTasks[i].delayLeft=d;
            }
        }

        public void setPeriod(int p) {
            period=p;
            register();
        }

        public void start() {
            register();
        }

        public int getPeriod() {
            return period;
        }

        /**
         * Appends to the 20-slot table, so at most 20 tasks can be registered at once. Registering
         * twice without stop throws, as does registering while the table is blocked.
         */
        private void register() {
            if (running)
                throw new NullPointerException("ZOLTAN ALREDY RUNIG");
            if (tasksBlocked)
                throw new NullPointerException("ZOLTAN TASKS BLOCKED");
            running =true;
            // Resetting firedCount and elapsed makes a restarted task behave like a new one,
            // including its onFirstFire.
            firedCount=-1;
            elapsed=0;
            tasks[taskCount]=this;
            taskCount++;
            dirty=true;
        }

        /**
         * With false, the task leaves the table, runs onStop and starts next with this task's
         * active flag. With true, only the next chain is cleared and the table slot is left to the
         * caller.
         */
        public void stop(boolean onlyChilds) {
            if (!onlyChilds) {
                if (!running)
                    throw new NullPointerException("ZOLTAN ALREDY STOP");
                if (tasksBlocked)
                    throw new NullPointerException("ZOLTAN TASKS BLOCKED");
                for (int i=0;i<taskCount;i++) {
                    if (tasks[i]==this) {
                        tasks[i]=null;
                        break;
                    }
                }
                if (onStop!=null)
                    onStop.run();
                if (next!=null) {
                    next.active= active;
                    next.start();
                }
            } else {
                if (next!=null)
                    next.stop(true);
            }
            running = false;
            author=null;
            onStop=null;
            next=null;
            onFirstFire=null;
            // Stopping an active task may leave nothing active, so the stage script is asked to
            // run again.
            if (active)
                recalcRequested=true;
            delayLeft=0;
            for (int i=0;i<subTasksCount;i++)
                subTasks[i]=null;
            subTasksCount=0;
        }

        /**
         * Changes the period without re-registering. Going to -1 also clears the tick counters,
         * and a running task forces a recompute.
         */
        public void updatePeriod(int p) {
            if (period==p)
                return;
            period =p;
            if (period==-1) {
                interval=0;
                elapsed=0;
            }
            if (running)
                dirty=true;
        }
    }

    /**
     * Changes every task with this id, not only the first.
     */
    public static void setTaskActive(int id, boolean flag) {
        for (int i=0;i<taskCount;i++)
            if (tasks[i]!=null)
                if (tasks[i].taskId==id)
                    tasks[i].setActive(flag);
    }

    /**
     * Returns the first match in table order, or null.
     */
    public static ScheduledTask findTaskByID(int id) {
        for (int i=0;i<taskCount;i++)
            if (tasks[i]!=null && tasks[i].taskId==id)
                return tasks[i];
        return null;
    }

    /**
     * A negative id matches any task of that seat. The result is sized to the whole table, with
     * trailing nulls after the matches, and is null when nothing matches.
     */
    public static ScheduledTask[] findTasksFor(CardTable.Seat playerObj, int id) {
        ScheduledTask[] res=new ScheduledTask[taskCount];
        int i,c=0;
        for (i=0;i<taskCount;i++)
            if (tasks[i]!=null)
                if (tasks[i].author==playerObj && (id<0 || tasks[i].taskId==id)) {
                    res[c]=tasks[i];
                    c++;
                }
        if (c>0)
            return res;
        else
            return null;
    }

    /**
     * Base tick in milliseconds. -1 means no timed task, and the thread then waits for an
     * interrupt.
     */
    private static int timeStep=0;
    private static int frameDelay =0;

    public static final Runnable showToast = new Runnable()
    {
        public void run() {
            if (MainActivity.toastMessage!=null) {
                Toast toast = Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                MainActivity.toastMessage=null;
            }
        }
    };

    public static int renderFlags=0;

    public static String toastMessage;
    /**
     * The shared task table. Slots below taskCount may hold nulls until the render thread compacts
     * them.
     */
    private static final ScheduledTask[] tasks = new ScheduledTask[20];
    private static int taskCount = 0;
    /**
     * -1 means nothing is queued. The UI thread writes these and the render thread reads and
     * clears them.
     */
    public static int pendingKey=-1;
    public static int pendingTouchX=-1;
    public static int pendingTouchY=-1;
    public static int touchAction=MotionEvent.ACTION_DOWN;

    public static SharedPreferences prefs;

    /**
     * A value other than -1 makes the stage loop tear down all tasks and return to this stage.
     */
    public static int rewindStage=-1;
    private static boolean recalcRequested=false;
    /**
     * True outside the render thread's tick and stage-script window, and register and stop refuse
     * to run while it is set.
     */
    private static boolean tasksBlocked=false;
    public static int stageResult=-1;

    /**
     * Scratch array for gcd, which overwrites it. It is refilled from the tasks on every
     * recompute.
     */
    private static final int[] periods = new int[20];

    // derives the base tick from the GCD of all task periods and rescales each task's interval
    private static void updatePeriods() {
        int timedCount=0;
        int alignedCount=0;
        for (int i=0;i<taskCount;i++) {
            ScheduledTask task=tasks[i];
            if (task.period >=0) {
                if (task.elapsed == 0 || task.repeatCount > 0) {
                    alignedCount++;
                }
                periods[timedCount++] = task.period;
            }
        }
        // With no timed task, the tick becomes -1 and the render thread sleeps until input or a
        // resume wakes it.
        if (timedCount==0) {
            timeStep=-1;
            return;
        }
        if (timedCount>1)
            gcd=gcd(periods,timedCount);
        else
            gcd=periods[0];
        // The tick may always shrink. It grows only when every timed task sits at the start of its
        // interval (alignedCount==timedCount), so no partial count is lost.
        if (gcd<timeStep || alignedCount==timedCount)
            timeStep=gcd;
        // A zero GCD, for example a single timed task with period 0, falls back to a 500 ms tick.
        if (timeStep ==0) {
            timeStep =500;
        } else {
            for (int i = 0; i < taskCount; i++) {
                ScheduledTask task = tasks[i];
                if (task.period >= 0) {
                    int oldInterval = task.interval;
                    task.interval = task.period / timeStep;
                    // Keeps progress proportional. Example: interval 3 with elapsed 2, then the
                    // tick halves to interval 6, and elapsed becomes 4. A newly registered task
                    // has oldInterval == 0, so 0/0 gives NaN, which rounds to 0.
                    task.elapsed = Math.round(1f * task.elapsed * task.interval / oldInterval);
                    if (task.elapsed == task.interval)
                        task.elapsed = 0;
                }
            }
        }
    }
}
