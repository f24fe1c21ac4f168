/*
 * Tests that ExamNameAdapter shows each exam name of an EX-32 setting as the text of the string
 * resource with that name. It also checks that re-applying an exam's JSON restores the gain and
 * zoom set while that exam was selected, even after another exam changed them.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.mimero.smartkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExamNameAdapterTest {

    /** U16: the picker lists the probe's exams by name; the chosen exam's preset sets the probe's gain and zoom. */
    @Test
    public void listsTheExamsAndAppliesTheChosenPreset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Dropping the store's instance makes ExamConfig and the task start from a fresh store.
        PreferenceStore.instance = null;
        ExamConfig exams = ExamConfig.getInstance(activity);
        ImagingSetting.setEventLogger(new ExamConfig.EventLogger());
        ImagingSetting setting = new Ex32Setting("EX-32 AF0001");
        ScanController task = (ScanController) setting.createTask();
        List<String> names = exams.getExamList(setting.probeId);
        ListView list = new ListView(activity);
        ExamNameAdapter adapter = new ExamNameAdapter(activity, names);
        list.setAdapter(adapter);
        for (int i = 0; i < names.size(); i++) {
            TextView row = adapter.getView(i, null, list).findViewById(R.id.examination_name);
            // Each exam name is a string resource name; the row must show that resource's text.
            assertEquals(activity.getString(activity.getResources().getIdentifier(names.get(i), "string", activity.getPackageName())), row.getText().toString());
        }
        assertEquals("Back fat", ((TextView) adapter.getView(1, null, list).findViewById(R.id.examination_name)).getText().toString());

        exams.setSelectedExam(setting.probeId, names.get(1));
        task.setGain(90);
        task.setZoom(3);
        // Selecting exam 0 and setting 50 and 1 overwrites the live values, so the final 90 and 3
        // can only come from exam 1's stored preset.
        exams.setSelectedExam(setting.probeId, names.get(0));
        task.setGain(50);
        task.setZoom(1);

        exams.setSelectedExam(setting.probeId, names.get(1));
        task.applyJson(exams.getExamJson(setting.probeId, names.get(1)));
        assertEquals(90, setting.getGain());
        assertEquals(3, setting.getZoom());
    }
}
