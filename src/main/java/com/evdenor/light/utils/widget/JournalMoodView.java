/*
 * Builds a mood diagram from five JournalMoodTargetView targets and splits one hour-keyed mood map
 * among them. setupValues sorts each entry into a per-level map by getLevel(), keeping the
 * original key so each target's 0 to 23 lookup still finds it. It then hands every target its own
 * map through setData. Entries whose level is not 1 to 5 are dropped. Inside each target, dart
 * placement is decided by the record's moodValue field, not by the level used for sorting.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ralviza.MoodModel;

import com.evdenor.light.R;

import java.util.HashMap;
import java.util.Map;

public class JournalMoodView extends RelativeLayout {

    private JournalMoodTargetView calmTarget;
    private JournalMoodTargetView pessimisticTarget;
    private JournalMoodTargetView depressTarget;
    private JournalMoodTargetView agitateTarget;
    private JournalMoodTargetView anxiousTarget;

    public JournalMoodView(Context context) {
        this(context, null);
    }

    /**
     * inflate attaches the layout to this view. The five ids must exist in it as
     * JournalMoodTargetView; a missing id leaves a field null and setupValues then throws
     * NullPointerException.
     */
    public JournalMoodView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View view = inflate(context, R.layout.journal_mood_diagram, this);
        pessimisticTarget = (JournalMoodTargetView) view.findViewById(R.id.journal_mood_pessimistic_target);
        depressTarget = (JournalMoodTargetView) view.findViewById(R.id.journal_mood_depress_target);
        calmTarget = (JournalMoodTargetView) view.findViewById(R.id.journal_mood_calm_target);
        anxiousTarget = (JournalMoodTargetView) view.findViewById(R.id.journal_mood_anxious_target);
        agitateTarget = (JournalMoodTargetView) view.findViewById(R.id.journal_mood_agitate_target);
    }

    /**
     * hashMap must be non-null and hold no null values, since each value's getLevel() is called.
     * Example: {7: level 2, 9: level 5} gives the anxious target {7: …} and the calm target {9:
     * …}; the other three get empty maps.
     */
    public void setupValues(HashMap<Integer, MoodModel> hashMap) {
        HashMap<Integer, MoodModel> pessimisticTargetMap = new HashMap<>();
        HashMap<Integer, MoodModel> depressTargetMap = new HashMap<>();
        HashMap<Integer, MoodModel> calmTargetMap = new HashMap<>();
        HashMap<Integer, MoodModel> anxiousTargetMap = new HashMap<>();
        HashMap<Integer, MoodModel> agitateTargetMap = new HashMap<>();
        for (Map.Entry<Integer, MoodModel> moodRecordEntry : hashMap.entrySet()) {
            int moodValue = moodRecordEntry.getValue().getLevel();
            if (moodValue == 4) {
                agitateTargetMap.put(moodRecordEntry.getKey(), moodRecordEntry.getValue());
            } else if (moodValue == 2) {
                anxiousTargetMap.put(moodRecordEntry.getKey(), moodRecordEntry.getValue());
            } else if (moodValue == 5) {
                calmTargetMap.put(moodRecordEntry.getKey(), moodRecordEntry.getValue());
            } else if (moodValue == 3) {
                depressTargetMap.put(moodRecordEntry.getKey(), moodRecordEntry.getValue());
            } else if (moodValue == 1) {
                pessimisticTargetMap.put(moodRecordEntry.getKey(), moodRecordEntry.getValue());
            }
        }
        // Every target receives a map, even an empty one, so each is marked as having data and
        // redrawn. A target with no records therefore clears darts left from an earlier call.
        pessimisticTarget.setData(pessimisticTargetMap);
        depressTarget.setData(depressTargetMap);
        calmTarget.setData(calmTargetMap);
        anxiousTarget.setData(anxiousTargetMap);
        agitateTarget.setData(agitateTargetMap);
    }
}
