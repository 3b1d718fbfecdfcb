/*
 * Shows the wearing and measuring help. It inflates one of two layouts depending on the device
 * check, then, once the view exists, adds two picture-and-text entries to the guide card and
 * collapses it.
 */
package ralviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.HelpGuideCard;

/**
 * 帮助界面：佩戴与测量指导
 */
public class HelpGuideFragment extends Fragment {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(DataUtils.isTypeTwoDevice()) {
            rootView = inflater.inflate(R.layout.help_guide_fragment_journey, null);
        } else {
            rootView = inflater.inflate(R.layout.help_guide_fragment_light, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWearGuide();
    }

    private void setupWearGuide() {
        HelpGuideCard wearGuideCard = (HelpGuideCard) rootView.findViewById(R.id.help_wear_guide);
        // The card is looked up in whichever layout was inflated; if that layout has no such view,
        // no entries are added.
        if(wearGuideCard != null) {
            wearGuideCard.addContent(getContext().getResources().getDrawable(R.drawable.help_measure_pic_light),
                    getString(R.string.help_measure_content_light));
            wearGuideCard.addContent(getContext().getResources().getDrawable(R.drawable.help_measure_pic1_light),
                    getString(R.string.help_measure_content1_light));
            // Collapsing after both entries are added makes the card start closed.
            wearGuideCard.collapse();
        }
    }
}
