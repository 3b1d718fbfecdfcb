/*
 * Shows a fixed help list of five questions and answers read from string resources. onViewCreated
 * builds the list and gives it to QaAdapter, which shows a header in the first row and the pairs
 * below it in order. The header uses the same header layout as the knowledge list.
 */
package ralviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;

import java.io.Serializable;
import java.util.ArrayList;

public class HulkQaFragment extends Fragment {
    private View rootView;
    private ArrayList<QaItem> items;
    private QaAdapter adapter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hulk_qa, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
    }

    /**
     * One question with its answer, both plain strings taken from resources.
     */
    public static class QaItem implements Serializable{
        private static final long serialVersionUID = 6227341L;
        public String question;
        public String answer;

        public QaItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    /**
     * The order here is the display order; a new pair needs its own two strings added.
     */
    private ArrayList<QaItem> buildQuestions(){
        ArrayList<QaItem> result = new ArrayList<>();
        result.add(new QaItem(getString(R.string.hulk_help_qa_q1), getString(R.string.hulk_help_qa_a1)));
        result.add(new QaItem(getString(R.string.hulk_help_qa_q2), getString(R.string.hulk_help_qa_a2)));
        result.add(new QaItem(getString(R.string.hulk_help_qa_q3), getString(R.string.hulk_help_qa_a3)));
        result.add(new QaItem(getString(R.string.hulk_help_qa_q4), getString(R.string.hulk_help_qa_a4)));
        result.add(new QaItem(getString(R.string.hulk_help_qa_q5), getString(R.string.hulk_help_qa_a5)));
        return result;
    }


    /**
     * Runs from onViewCreated, so rootView is already set and the recycler view can be found in
     * it.
     */
    private void setupRecyclerView(){
        items = buildQuestions();
        adapter = new QaAdapter(items);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    static class QaItemHolder extends RecyclerView.ViewHolder{
        public TextView questionView;
        public TextView answerView;
        public QaItemHolder(View itemView) {
            super(itemView);
            questionView = (TextView) itemView.findViewById(R.id.hulk_energy_question);
            answerView = (TextView) itemView.findViewById(R.id.hulk_energy_answer);
        }

        /**
         * Each bind overwrites both texts, so a recycled row shows no leftover text.
         */
        public void bind(QaItem item){
            questionView.setText(item.question);
            answerView.setText(item.answer);
        }
    }

    static class QaHeaderHolder extends RecyclerView.ViewHolder{
        public QaHeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Rows are offset by one for the header: position 0 is the header and position p shows
     * items[p-1]. With the five built-in pairs the list has six rows, and the last one shows
     * items[4].
     */
    static class QaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<QaItem> items;

        public QaAdapter(ArrayList<QaItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // viewType comes from getItemViewType: 0 gets the header layout, and anything else
            // gets the question row.
            if (viewType == 0){
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hulk_knowledge_list_header, parent, false);
                viewHolder = new QaHeaderHolder(headerView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hulk_qa_item_layout, parent, false);
                viewHolder = new QaItemHolder(itemView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header row is left unbound, since its holder has no fields.
            if (getItemViewType(position)!=0){
                QaItem item = items.get(position-1);
                ((QaItemHolder)holder).bind(item);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so the count is never below 1.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < 1 ? 0 : 1;
        }
    }
}
