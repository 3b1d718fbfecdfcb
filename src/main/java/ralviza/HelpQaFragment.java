/*
 * Builds the question-and-answer help list from two parallel string arrays, adding one OptionStrip
 * per title and detail pair to a container in the inflated layout.
 */
package ralviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdenor.light.R;

/**
 * 帮助界面：问答部分
 */
public class HelpQaFragment extends Fragment {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.help_qa_fragment,null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String[] titles=getResources().getStringArray(R.array.error_of_drive);
        String[] details=getResources().getStringArray(R.array.error_detail_of_drive);

        // Titles and details are matched by index, so both arrays must be non-empty and the same
        // length. For example, 3 titles with 2 details closes the host activity instead of showing
        // a partial list.
        if (titles.length<=0||titles.length!=details.length){
            getActivity().finish();
        }else{
            LinearLayout qaContent= (LinearLayout) rootView.findViewById(R.id.help_qa_content);

            for (int i = 0; i <titles.length ; i++) {
                OptionStrip qaItemView=new OptionStrip(getContext());

                // Each row spans the container's width and sizes its height to its content.
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                qaItemView.setLayoutParams(lp);

                qaItemView.setTitleAndValue(titles[i],details[i]);

                qaContent.addView(qaItemView);
            }
        }
    }
}
