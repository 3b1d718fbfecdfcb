/*
 * Builds a list screen from a serialized health record. onCreate reads the record, lays out the
 * title bar and list, then registers a bus handler that onDestroy removes again. The adapter
 * shifts item positions by one to make room for the summary row, and each item row takes its
 * label, color and shown value from how its score compares with 100. RiskItem is the Serializable
 * value carried inside the record and posted on the bus.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ralviza.BusHolder;
import ralviza.DataUtils;
import ralviza.TabActivity;
import ralviza.HealthRecord;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the risk items of the HealthRecord passed in "extra.data": one summary header row, then one
 * row per item. Tapping a row posts the item on the bus, and RiskEventHandler opens its page in a
 * browser.
 */
public class HulkRiskActivity extends TabActivity {
    private RiskAdapter adapter;
    private HealthRecord hulkData;
    private ArrayList<RiskItem> risks;

    /**
     * Created once with the activity, so the instance passed to unregister in onDestroy is the
     * same one registered in onCreate.
     */
    private RiskEventHandler eventHandler = new RiskEventHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getExtras() must be non-null and hold a HealthRecord under "extra.data", or this throws
        // before any view is built.
        hulkData = (HealthRecord) intent.getExtras().getSerializable("extra.data");
        // Must run after hulkData is assigned, because it reads the record's risk items and date
        // to build the list.
        getRunningInstance();
        BusHolder.getBus().register(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the same handler stops the bus from delivering row taps to a destroyed
        // activity.
        BusHolder.getBus().unregister(eventHandler);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_hulk_risk;
    }

    /**
     * Sets up the title bar, then the list. The help button hands the same record on to the Q&A
     * screen.
     */
    private void getRunningInstance() {
        MainTitleBar barView = (MainTitleBar) findViewById(R.id.titlebar);
        barView.setFavoriteViewVisibility(View.GONE);
        barView.setRightButton(getResources().getDrawable(R.drawable.hulk_help), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWithData(HulkQAAndKnowledgeActivity.class, hulkData, true);
            }
        });
        barView.setTitle(getString(R.string.hulk_risk_title), this);
        barView.setTitleColor(getResources().getColor(R.color.font_common_red));
        barView.setLeftButton(getResources().getDrawable(R.drawable.hulk_titlebar_back_arrow), null);

        risks = hulkData.getRiskItems();
        // The record's date string decides the header wording: a record dated today gets the
        // current summary, any other date gets the history summary.
        boolean isToday = DataUtils.isToday(this, DataUtils.parseDayMillis(hulkData.date));
        // The adapter holds the same list reference as the risks field, so both see the same
        // items.
        adapter = new RiskAdapter(risks, isToday);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Position 0 is always the summary row (view type 0). Every later position is an item row
     * (type 1) whose item index is position minus one. For example, three risks give four rows,
     * and positions 1 to 3 show items 0 to 2.
     */
    static class RiskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private boolean showCurrent;
        private ArrayList<RiskItem> risks;

        public RiskAdapter(ArrayList<RiskItem> risks, boolean showCurrent) {
            this.risks = risks;
            this.showCurrent = showCurrent;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hulk_risk_list_header, parent, false);
                holder = new RiskHeaderViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hulk_risk_list_item, parent, false);
                holder = new RiskItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                RiskHeaderViewHolder vh = (RiskHeaderViewHolder) holder;
                // The summary count comes from the list size, so an empty list still shows a
                // header that reads zero.
                vh.bindSummary(risks.size(), showCurrent);
            } else {
                // The offset skips the header row, so position 1 binds item 0.
                RiskItem item = risks.get(position - 1);
                ((RiskItemViewHolder) holder).bind(item);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header. An empty list therefore yields a count of 1.
            return risks.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < 1 ? 0 : 1;
        }
    }

    static class RiskItemViewHolder extends RecyclerView.ViewHolder {
        //风险名
        public TextView nameView;
        //风险描述
        public TextView descView;
        //风险值
        public TextView valueView;
        //风险百分比
        public TextView percentageView;

        public RiskItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.risk_name);
            descView = (TextView) itemView.findViewById(R.id.risk_desc);
            valueView = (TextView) itemView.findViewById(R.id.risk_value);
            percentageView = (TextView) itemView.findViewById(R.id.risk_percentage);
            DataUtils.setBoldFont(new TextView[]{valueView});
        }

        /**
         * Recycled holders keep their last state, so every call resets visibility and colors.
         * Without the VISIBLE resets, a row last bound to a score of exactly 100 would keep its
         * value hidden when reused for another score.
         */
        public void bind(final RiskItem item) {
            // The listener is replaced on each bind so that a reused row posts the item it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusHolder.getBus().post(item);
                }
            });

            nameView.setText(item.title);
            // Shows the distance from 100 with no sign. A score of 130 shows "30", and a score of
            // 85 shows "15".
            valueView.setText(item.getDeviation());
            //正常的话隐藏百分比值和百分号
            valueView.setVisibility(View.VISIBLE);
            percentageView.setVisibility(View.VISIBLE);
            Resources res = LightApplication.getInstance().getResources();
            // Above 100 is high and drawn in red. Exactly 100 is normal, with the value hidden.
            // Below 100 is low, drawn in the low-risk color. For example, a score of 120 gets the
            // high text in red.
            if (item.score > 100) {
                descView.setText(R.string.hulk_risk_high);
                descView.setTextColor(res.getColor(R.color.font_common_red));
                valueView.setTextColor(res.getColor(R.color.font_common_red));
                percentageView.setTextColor(res.getColor(R.color.font_common_red));
            } else if (item.score == 100) {
                descView.setText(R.string.hulk_risk_normal);
                descView.setTextColor(res.getColor(R.color.hulk_risk_low));
                valueView.setVisibility(View.GONE);
                percentageView.setVisibility(View.GONE);
            } else {
                descView.setText(R.string.hulk_risk_low);
                descView.setTextColor(res.getColor(R.color.hulk_risk_low));
                valueView.setTextColor(res.getColor(R.color.hulk_risk_low));
                percentageView.setTextColor(res.getColor(R.color.hulk_risk_low));
            }

        }

    }

    static class RiskHeaderViewHolder extends RecyclerView.ViewHolder {
        //风险汇总
        public TextView summaryView;

        public RiskHeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout reuses the risk_name id for its summary text.
            summaryView = (TextView) itemView.findViewById(R.id.risk_name);
        }

        public void bindSummary(int riskSize, boolean showCurrent) {
            Resources res = LightApplication.getInstance().getResources();
            //不是今日则为历史风险解读
            int textId = showCurrent ? R.string.hulk_risk_summary : R.string.hulk_risk_summary_history;
            // The risk count fills the format argument of whichever summary string was chosen.
            summaryView.setText(res.getString(textId, riskSize));
        }

    }

    /**
     * Non-static, so it can call the activity's getString and openIntent. The private constructor
     * limits creation to this activity.
     */
    public class RiskEventHandler {
        private RiskEventHandler() {}

        /**
         * MAIN thread mode delivers the tap on the UI thread before the intent is built and
         * opened.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleHulkRiskEvent(RiskItem item) {
            // The page title is the knowledge title string formatted with the item's title, and
            // the page address is the item's url.
            Intent intent = DataUtils.buildBrowserIntentFromHulk(HulkRiskActivity.this,
                    getString(R.string.hulk_risk_knowledge_title, item.title), item.url);
            openIntent(intent);
        }
    }

    /**
     * Serializable so items can travel inside the HealthRecord extra. The fixed serialVersionUID
     * keeps the stored form matching across builds.
     */
    public static class RiskItem implements Serializable {
        private static final long serialVersionUID = 6227341L;

        public String code;
        public String title;
        public int score;
        public String url;


        public RiskItem(String code, String title, int score, String url) {
            this.code = code;
            this.title = title;
            this.score = score;
            this.url = url;
        }

        public String getDeviation() {
            // Taking the absolute value makes scores of 90 and 110 both give "10".
            int res = 100 - score;
            return String.valueOf(Math.abs(res));
        }

        public String getLevelText() {
            Resources res = LightApplication.getInstance().getResources();
            // Uses the same three-way split on 100 as the row binding: equal means normal, above
            // means high, below means low.
            return score == 100 ? res.getString(R.string.hulk_risk_normal) : score > 100 ? res.getString(R.string.hulk_risk_high) : res.getString(R.string.hulk_risk_low);
        }

        public int getLevelColor() {
            Resources res = LightApplication.getInstance().getResources();
            // Normal and low share one color; only a score above 100 gets red.
            return score == 100 ? res.getColor(R.color.hulk_risk_low) : score > 100 ? res.getColor(R.color.font_common_red) : res.getColor(R.color.hulk_risk_low);
        }
    }
}
