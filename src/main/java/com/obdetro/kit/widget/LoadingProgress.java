/*
 * Shows a progress bar with a button riding above it that displays the percentage and tilts while
 * progress moves, plus a line of messages below it that slide and fade in turn. Callers raise a
 * target with setProgress. A java.util.Timer ticks every 10 ms and posts a step to the main
 * thread, and each step moves the shown value one unit toward the target and drives the tilt
 * animators. showView must be called to build those animators and start the messages, and
 * dismissView hides the view and stops the timer for good.
 */
package com.obdetro.kit.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.rn30.react.R;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingProgress extends LinearLayout {
    private static final String TAG = "LoadingProgress";
    private Button mIcon;
    private TextView mUpdate_info;
    private ProgressBar mProgressBar;
    private Timer timer;
    private TimerTask timerTask;
    private Handler mHandler;
    private int currentDistance = 0;
    /**
     * Filled in by onLayout from the bar, the button, this view and the message view; they stay 0
     * until the first layout pass, so positions computed before it come out near zero.
     */
    private int proWidth, iconWidth, parentWidth, textWidth;
    private ValueAnimator translationXAnim = null;
    private int index = 0;
    private List<String> mListInfo;
    /**
     * True once the shown value has caught up and the settle swing has been started, false while
     * stepping; it keeps the settle swing from restarting on every idle tick.
     */
    private boolean isPause = true;
    private boolean isForceUpdate = false;
    /**
     * Each constructor appends the same twelve default messages; showView replaces them with one
     * entry for a forced update.
     */
    private List<String> infoList = new ArrayList<>();
    /**
     * currentPro is the value shown on the bar and button, targetPro the highest value requested;
     * the main-thread step closes the gap one unit per tick.
     */
    private int currentPro;
    private int targetPro;
    private ValueAnimator startAnimator;
    private ValueAnimator duringAnimator;
    private ValueAnimator endAnimator;
    private ValueAnimator lightAnimator;
    private ValueAnimator animator;
    private OnFinishListener mOnFinishListener;
    /**
     * Set by dismissView so that attaching the view again does not build a new timer.
     */
    private boolean timerStopped = false;

    public LoadingProgress(Context context) {
        super(context);
        infoList.add("累了么？来个焦糖布丁配拿铁");
        infoList.add("你的吃相是最美的模样");
        infoList.add("味道因回忆更美丽");
        infoList.add("孤独的人都要吃饱饭");
        infoList.add("你去征服世界，我只为你守候");
        infoList.add("暖暖的，很贴心");
        infoList.add("你可以对自己更好些");
        infoList.add("简单的生活，比诗更浪漫");
        infoList.add("想给你做出家的味道");
        infoList.add("你才是城市的一道风景线");
        infoList.add("在小满铺，发现一个小世界");
        infoList.add("难以控制腹中的洪荒之力");
        init(context);
    }

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoList.add("累了么？来个焦糖布丁配拿铁");
        infoList.add("你的吃相是最美的模样");
        infoList.add("味道因回忆更美丽");
        infoList.add("孤独的人都要吃饱饭");
        infoList.add("你去征服世界，我只为你守候");
        infoList.add("暖暖的，很贴心");
        infoList.add("你可以对自己更好些");
        infoList.add("简单的生活，比诗更浪漫");
        infoList.add("想给你做出家的味道");
        infoList.add("你才是城市的一道风景线");
        infoList.add("在小满铺，发现一个小世界");
        infoList.add("难以控制腹中的洪荒之力");
        init(context);
    }

    public LoadingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        infoList.add("累了么？来个焦糖布丁配拿铁");
        infoList.add("你的吃相是最美的模样");
        infoList.add("味道因回忆更美丽");
        infoList.add("孤独的人都要吃饱饭");
        infoList.add("你去征服世界，我只为你守候");
        infoList.add("暖暖的，很贴心");
        infoList.add("你可以对自己更好些");
        infoList.add("简单的生活，比诗更浪漫");
        infoList.add("想给你做出家的味道");
        infoList.add("你才是城市的一道风景线");
        infoList.add("在小满铺，发现一个小世界");
        infoList.add("难以控制腹中的洪荒之力");
        init(context);
    }

    /**
     * Every step dereferences the three children found here, so the inflated layout must contain
     * them. The Handler is bound to the main looper so that the Timer thread's ticks change views
     * only on the UI thread.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.loading_progress, this);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mIcon = (Button) findViewById(R.id.icon);
        mUpdate_info = (TextView) findViewById(R.id.update_info);

        mHandler = new Handler(Looper.getMainLooper());
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // This runs on the Timer thread and reads the bar's progress directly. Reaching
                // 100 posts the finish listener to the main thread, where it fires once because
                // it is cleared right after the call, and then the timer stops for good.
                if (mProgressBar.getProgress() == 100) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnFinishListener != null) {
                                mOnFinishListener.onFinish();
                                mOnFinishListener = null;
                            }
                        }
                    });
                    if (timer != null)
                        timer.cancel();
                    return;
                }

                // The step is built once, on the first tick, and reused, so removeCallbacks below
                // can find an earlier post of the same object.
                if (aniRunnable == null) {
                    aniRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Caught up: stop the lean, and once per catch-up swing the button
                            // from its current angle through 10 back to 0 degrees.
                            if (currentPro == targetPro) {
                                if (startAnimator != null && startAnimator.isRunning()) {
                                    startAnimator.cancel();
                                }
                                if (duringAnimator != null && duringAnimator.isRunning()) {
                                    duringAnimator.cancel();
                                }
                                // endAnimator stays null until floatAnim runs, so before showView
                                // no settle swing happens.
                                if (endAnimator != null && !endAnimator.isRunning() && !isPause) {
                                    generateStartEndAnimator(mIcon.getRotation());
                                    isPause = true;
                                }
                            }
                            // Moving: one unit per tick, so going from 1 to 100 takes at least 99
                            // ticks, about a second.
                            if (currentPro != targetPro) {
                                if (currentPro < targetPro) {
                                    isPause = false;
                                    currentPro++;
                                    mProgressBar.setProgress(currentPro);
                                    // Places the button's center over the filled end of the bar.
                                    // With currentPro 50, proWidth 600, iconWidth 80 and
                                    // parentWidth 700: 300 - 40 + 50 = 310. Multiplying before
                                    // dividing keeps the integer division from snapping to whole
                                    // percents of width.
                                    mIcon.setTranslationX(currentPro * proWidth / 100 - iconWidth / 2 + (parentWidth - proWidth) / 2);
                                    mIcon.setText(currentPro + "%");
                                    // startAnimator is null until showView calls floatAnim, so
                                    // before that the bar advances with no tilt.
                                    if (startAnimator != null) {
                                        // Starts a new lean from the current angle only when
                                        // neither lean phase runs, cancelling a settle swing still
                                        // in progress so the two do not fight over the rotation.
                                        if (!startAnimator.isRunning() && !duringAnimator.isRunning()) {
                                            if (endAnimator != null && endAnimator.isRunning()) {
                                                endAnimator.cancel();
                                            }

                                            generateStartStartAnimator(mIcon.getRotation());
                                        }
                                    }
                                }
                            }
                        }
                    };
                }
                // Dropping a still-queued step before posting keeps at most one step pending when
                // the main thread falls behind the 10 ms ticks.
                mHandler.removeCallbacks(aniRunnable);
                mHandler.post(aniRunnable);
            }
        };

        timer = new Timer();
        // The first tick comes 10 ms after construction, and ticks then repeat every 10 ms until
        // the bar hits 100 or dismissView cancels the timer. Detaching pauses the ticks until the
        // view is attached again.
        timer.schedule(timerTask, (long) 10, (long) 10);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already scheduled a timer, so the first attach finds timer non-null and
        // does nothing; only an attach after onDetachedFromWindow builds a new one. A
        // java.util.TimerTask can be scheduled only once, so a fresh wrapper task runs the shared
        // timerTask body.
        if (timer == null && !timerStopped && mProgressBar.getProgress() < 100) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, (long) 10, (long) 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Nulling the field is how onAttachedToWindow tells that the timer must be rebuilt.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Caches the widths for the position math and puts the pivot at the button's bottom
        // center, so the tilt rocks it on its base; the position is applied again because a new
        // layout can change the bar width.
        proWidth = mProgressBar.getWidth();
        iconWidth = mIcon.getWidth();
        parentWidth = getWidth();
        textWidth = mUpdate_info.getWidth();
        mIcon.setPivotY(mIcon.getHeight());
        mIcon.setPivotX(mIcon.getWidth() / 2);
        mIcon.setTranslationX(currentPro * proWidth / 100 - iconWidth / 2 + (parentWidth - proWidth) / 2);
    }

    /**
     * @param progress：0-100
     */
    public void setProgress(int progress) {
        // Ignored until the children have been found.
        if (mUpdate_info == null || mProgressBar == null || mIcon == null) {
            return;
        }
        // Only raises the target: with target 40, setProgress(30) leaves it at 40, while
        // setProgress(70) lets the step run on to 70.
        if (targetPro < progress) {
            targetPro = progress;
        }
    }

    public void showView(boolean isForceUpdate) {
        Log.e("ForceUpdate", "Show loading progress. Force=" + isForceUpdate);
        this.isForceUpdate = isForceUpdate;
        if (mUpdate_info == null || mProgressBar == null || mIcon == null) {
            return;
        }
        this.setVisibility(View.VISIBLE);

        mIcon.forceLayout();
        mIcon.scrollTo(0, mProgressBar.getTop());

        // Builds the tilt animators; setProgress(1) gives a target above 0, so the next step
        // starts moving the bar and leaning the button.
        floatAnim(mIcon);
        setProgress(1);

        // A forced update shows one fixed message in place of the list; with a single entry
        // setRepeatText centers it and never starts the text animation.
        if (this.isForceUpdate) {
            infoList.clear();
            infoList.add("正在为您安装App最新版本，请稍候～");
        }

        mIcon.setText(currentPro + "%");
        setRepeatText(infoList);
    }

    public void dismissView() {
        // Sets INVISIBLE, so the view keeps its layout space while hidden.
        if (mProgressBar != null && mIcon != null) {
            this.setVisibility(View.INVISIBLE);
            if (lightAnimator != null) {
                lightAnimator.cancel();
            }
            if (translationXAnim != null) {
                translationXAnim.cancel();
            }
            if (startAnimator != null) {
                startAnimator.cancel();
            }
            if (duringAnimator != null) {
                duringAnimator.cancel();
            }
            if (animator != null) {
                animator.cancel();
            }
            timerStopped = true;
            if (timer != null)
                timer.cancel();
            // A step already posted by the timer would start the hold animator again.
            mHandler.removeCallbacks(aniRunnable);
        }
    }

    public void setRepeatText(List<String> info) {
        mListInfo = info;
        // getWidth reports the last layout, since setText only requests a new one; the animators
        // below therefore recompute the offset on every frame.
        int beforeW = mUpdate_info.getWidth();
        index = 0;
        if (info.size() > 0)
            mUpdate_info.setText(info.get(index));
        mUpdate_info.postInvalidate();
        // offset is the free space beside the text, so a shift of offset / 2 centers it.
        int offset = parentWidth - mUpdate_info.getWidth();
        Log.e(TAG, "repeatText: " + beforeW + ":" + mUpdate_info.getWidth());

        mUpdate_info.setTranslationX(offset / 2);

        // The first message stays centered for 1500 ms, then over 1500 ms moves from the center
        // toward the right edge while fading out as the value runs from 1 to 0.
        final ValueAnimator onceAnimator = ValueAnimator.ofFloat(1f, 0f);
        onceAnimator.setDuration(1500);
        onceAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        onceAnimator.setRepeatCount(0);
        onceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int offset = parentWidth - mUpdate_info.getWidth();
                float fraction = (float) animation.getAnimatedValue();
                // With offset 200: value 1 gives a shift of 100 (centered), 0.5 gives 150, and 0
                // gives 200.
                mUpdate_info.setTranslationX(offset / 2 + (1 - fraction) * offset / 2f);
                mUpdate_info.setAlpha(fraction);
                mUpdate_info.invalidate();
            }
        });

        onceAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the first fade-out, shows the next message and hands over to the repeating
                // animation.
                ShowNextInfo();
                RunTextAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Only a single-entry list skips the animation and stays centered.
        if (info.size() != 1) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onceAnimator.start();
                }
            }, 1500);
        }
    }

    /**
     * A previous loop is cancelled first so only one loop drives the text. Each 4500 ms cycle the
     * value passes 0, 1, 1, 2: the text slides from the left edge to the center while fading in,
     * holds centered, then slides to the right edge while fading out.
     */
    public void RunTextAnimation() {
        if (lightAnimator != null) {
            lightAnimator.cancel();
        }
        lightAnimator = ValueAnimator.ofFloat(0f, 1f, 1f, 2f);
        lightAnimator.setDuration(4500);
        lightAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        lightAnimator.setRepeatCount(-1);
        lightAnimator.setRepeatMode(ValueAnimator.RESTART);
        lightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int offset = parentWidth - mUpdate_info.getWidth();
                float fraction = (float) animation.getAnimatedValue();
                mUpdate_info.setTranslationX(offset * fraction / 2);
                // Folds the value back into 0 to 1 for alpha, so 1.5 gives 0.5 and 2 gives 0.
                if (fraction > 1)
                    fraction = 2 - fraction;
                mUpdate_info.setAlpha(fraction);
                mUpdate_info.invalidate();
            }
        });

        lightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Swaps the message when a cycle restarts, at the moment alpha is 0 on both sides
                // of the restart.
                ShowNextInfo();
            }
        });

        lightAnimator.start();
    }

    /**
     * Steps through the list and wraps: with twelve entries, index 11 goes back to 0.
     */
    private void ShowNextInfo() {
        if (mListInfo != null) {
            if (index + 1 >= mListInfo.size()) {
                index = 0;
            } else {
                index += 1;
            }
            mUpdate_info.setText(mListInfo.get(index));
        }
    }



    /**
     * Creates the three tilt animators without starting them: a lean from 0 to -20 degrees in 300
     * ms, a hold at -20 that repeats forever, and a settle through 10 back to 0 in 800 ms. The
     * step later replaces the lean and settle animators with ones that begin at the current angle,
     * while the hold animator made here is reused throughout.
     */
    public void floatAnim(View view) {
        Log.e(TAG, "floatAnim: " + "x: " + view.getWidth() + "y: " + view.getHeight());
        new ValueAnimator();
        startAnimator = ValueAnimator.ofFloat(0f, -20f);
        startAnimator.setDuration(300);
        startAnimator.setInterpolator(new AccelerateInterpolator());
        startAnimator.setRepeatCount(0);
        startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mIcon != null) {
                    mIcon.setRotation((float) animation.getAnimatedValue());
                }
            }
        });

        startAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.e(TAG, startAnimator + "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, startAnimator + "onAnimationEnd: ");
                // Keeps the button leaning at -20 degrees until the step cancels the hold on
                // catching up.
                duringAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        new ValueAnimator();
        duringAnimator = ValueAnimator.ofFloat(-20f, -20f);
        duringAnimator.setDuration(1000);
        duringAnimator.setInterpolator(new AccelerateInterpolator(0.5F));
        duringAnimator.setRepeatCount(ValueAnimator.INFINITE);
        duringAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mIcon != null) {
                    mIcon.setRotation((float) animation.getAnimatedValue());
                }
            }
        });
        new ValueAnimator();
        endAnimator = ValueAnimator.ofFloat(-20f, 10f, 0f);
        endAnimator.setDuration(800);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.setRepeatCount(0);
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Log.e(TAG, "endAnimatoronAnimationUpdate: ");
                if (mIcon != null) {
                    mIcon.setRotation((float) animation.getAnimatedValue());
                }
            }
        });
    }

    /**
     * Starts the settle from the given angle, so a lean stopped at -12 degrees swings -12, 10, 0
     * without a jump. The field now holds this animator, which is the one the step checks with
     * isRunning.
     */
    public void generateStartEndAnimator(float startV) {
        new ValueAnimator();
        endAnimator = ValueAnimator.ofFloat(startV, 10f, 0f);
        endAnimator.setDuration(800);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.setRepeatCount(0);
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Log.e(TAG, "endAnimatoronAnimationUpdate: ");
                if (mIcon != null) {
                    mIcon.setRotation((float) animation.getAnimatedValue());
                }
            }
        });
        endAnimator.start();
    }

    /**
     * Like the lean in floatAnim but starting from the given angle; when it ends it starts the
     * shared hold animator, which floatAnim must already have created.
     */
    public void generateStartStartAnimator(float startV) {
        new ValueAnimator();
        startAnimator = ValueAnimator.ofFloat(startV, -20f);
        startAnimator.setDuration(300);
        startAnimator.setInterpolator(new AccelerateInterpolator());
        startAnimator.setRepeatCount(0);
        startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mIcon != null) {
                    mIcon.setRotation((float) animation.getAnimatedValue());
                }
            }
        });
        startAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.e(TAG, startAnimator + "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, startAnimator + "onAnimationEnd: ");
                duringAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        startAnimator.start();
    }


    /**
     * Built on the first timer tick and kept for the life of the view.
     */
    private Runnable aniRunnable = null;

    /**
     * Once the bar has hit 100 the timer is cancelled, so a listener set after that point is never
     * called.
     */
    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    /**
     * Called on the main thread when the bar reaches 100.
     */
    public interface OnFinishListener {
        void onFinish();
    }
}
