package com.solberia.lib.business.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solberia.lib.business.R;

/**
 * Tutorial lessons: a lesson is a card (layout default_lesson_card) shown over the current screen
 * the first time its key is fired, and never again (the shown keys are kept in SharedPreferences).
 * The card's texts are the app's string resources lesson_KEY_action and lesson_KEY_description; a
 * key without a description string has no lesson. The card closes with its close view.
 */
public class Teacher {

    private static final String PREFERENCES = "solberia_teacher_lessons";

    private static Teacher sInstance;

    private Context mCtx;

    private Teacher() {
    }

    /**
     * The shared teacher, working on ctx (the Activity whose screen shows the cards).
     */
    public static Teacher instance(Context ctx) {
        if (sInstance == null) {
            sInstance = new Teacher();
        }
        sInstance.mCtx = ctx;
        return sInstance;
    }

    /**
     * Shows the lesson of key over the current Activity, unless it was shown already. Repeated
     * calls do nothing.
     */
    public void fireLessonKey(String key) {
        if (!(mCtx instanceof Activity) || ((Activity) mCtx).isFinishing()) {
            return;
        }
        Activity activity = (Activity) mCtx;
        SharedPreferences shown = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (shown.getBoolean(key, false)) {
            return;
        }
        int descriptionRes = stringRes(activity, "lesson_" + key + "_description");
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (descriptionRes == 0 || content == null) {
            return;
        }
        shown.edit().putBoolean(key, true).apply();

        final View card = LayoutInflater.from(activity).inflate(R.layout.default_lesson_card, content, false);
        ((TextView) card.findViewById(R.id.LessonCardDescriptionTextView)).setText(descriptionRes);
        TextView actionTextView = (TextView) card.findViewById(R.id.LessonCardActionTextView);
        int actionRes = stringRes(activity, "lesson_" + key + "_action");
        if (actionRes != 0) {
            actionTextView.setText(actionRes);
        } else {
            actionTextView.setVisibility(View.GONE);
        }
        card.findViewById(R.id.LessonCardCloseView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) card.getParent();
                if (parent != null) {
                    parent.removeView(card);
                }
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(card, params);
    }

    private static int stringRes(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }
}
