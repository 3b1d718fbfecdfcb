/*
 * Needs setRisk to be called before its view is created: onViewCreated builds the list at once,
 * and buildItems reads the risk record's items with no null check. Each item from the record is
 * copied into the local RiskItem type and handed to KnowledgeAdapter, which puts a header in the
 * first row and shifts every item down by one.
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
import com.evdenor.light.activity.HulkRiskActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lists the risk items of a HealthRecord under a header row. Tapping an item posts it on the event
 * bus.
 */
public class HulkKnowledgeFragment extends Fragment{
    private View rootView;
    private ArrayList<RiskItem> items;
    private KnowledgeAdapter adapter;
    private HealthRecord risk;


    /**
     * Must be set before onViewCreated runs; a later call does not refresh the list.
     */
    public void setRisk(HealthRecord risk) {
        this.risk = risk;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hulk_knowledge, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
    }

    /**
     * Local copy of a risk entry. It is the object posted on the bus when a row is tapped, so
     * listeners receive this type.
     */
    public static class RiskItem implements Serializable{
        private static final long serialVersionUID = 6227341L;
        public String name;
        public String description;
        public String advice;

        public RiskItem(String name, String description, String advice) {
            this.name = name;
            this.description = description;
            this.advice = advice;
        }
    }

    /**
     * Maps each source field to a differently named one: code becomes name, title becomes
     * description and url becomes advice. Only description is shown in the list. Inside the loop,
     * the loop variable shadows the risk field.
     */
    private ArrayList<RiskItem> buildItems(){
        ArrayList<HulkRiskActivity.RiskItem> riskItems = risk.getRiskItems();
        ArrayList<RiskItem> result = new ArrayList<>();

        for (HulkRiskActivity.RiskItem risk : riskItems){
            result.add(new RiskItem(risk.code, risk.title, risk.url));
        }
        return result;
    }

    private void setupRecyclerView(){
        items = buildItems();
        adapter = new KnowledgeAdapter(items);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    static class RiskItemHolder extends RecyclerView.ViewHolder{
        public TextView riskName;
        public RiskItemHolder(View itemView) {
            super(itemView);
            riskName = (TextView) itemView.findViewById(R.id.risk_name);
        }

        /**
         * The click listener is set on every bind, so a recycled holder always posts the item it
         * currently shows, not the one it was created for.
         */
        public void bind(final RiskItem item){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusHolder.getBus().post(item);
                }
            });
            riskName.setText(item.description);
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder{
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row 0 is the header and row n shows items[n-1]. With 3 items there are 4 rows, and row 2
     * shows items[1]; an empty list gives just the header.
     */
    static class KnowledgeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<RiskItem> items;
        public KnowledgeAdapter(ArrayList<RiskItem> items){
            this.items = items;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == 0){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hulk_knowledge_list_header, parent, false);
                viewHolder = new HeaderHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hulk_knowledge_list_item, parent, false);
                viewHolder = new RiskItemHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows need no binding; item rows subtract one to skip the header.
            if (getItemViewType(position)!=0){
                RiskItem item = this.items.get(position-1);
                ((RiskItemHolder)holder).bind(item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks the header and type 1 an item; onCreateViewHolder picks the layout and
            // holder by these values.
            return position < 1 ? 0 : 1;
        }
    }
}
