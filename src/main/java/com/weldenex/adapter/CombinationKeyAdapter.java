/*
 * Supplies a fixed keyboard shortcut panel: the constructor builds twelve shortcuts, plus two icon
 * keys when isFullScreen is true, and the list is not changed afterwards. Taps on a plain
 * CombinationKey report its key code and modifier mask, while taps on an IconCombinationKey report
 * only its name as a custom key. The view type, and so the left, middle or right layout, depends
 * only on a key's position and on whether the list holds 14 keys.
 */
package com.weldenex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.model.CombinationKey;
import com.weldenex.model.IconCombinationKey;

import java.util.LinkedList;
import java.util.List;

public class CombinationKeyAdapter
    extends RecyclerView.Adapter<CombinationKeyAdapter.KeyViewHolder>
{

    static final class KeyViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        ImageView icon;
        TextView keyNameText;
        TextView descriptionText;

        OnKeyClickListener listener;
        CombinationKey key;
        public KeyViewHolder(View itemView) {
            super(itemView);

            icon = ((ImageView) itemView.findViewById(R.id.combination_key_icon_imv));
            keyNameText = ((TextView) itemView.findViewById(R.id.combination_key_keyname_txv));
            descriptionText =(TextView) itemView.findViewById(R.id.combination_key_description_txv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener!=null)
            {
                // Icon keys go to onCustomKeyClicked with their name; every other key sends its
                // key code and mask, so Ctrl+C sends KEYCODE_C with 4.
                if(key instanceof IconCombinationKey){
                    listener.onCustomKeyClicked(key.getKeyName());
                }else{
                    listener.onShortcutClicked(key.getKeycode(),key.getModifier());
                }
            }
        }
    }

    public interface OnKeyClickListener {
        void onShortcutClicked(int key,int modifier);
        void onCustomKeyClicked(String key);
    }

    private final List<CombinationKey> keys=new LinkedList<>();
    private OnKeyClickListener listener;

    public CombinationKeyAdapter(OnKeyClickListener listener,boolean isFullScreen){

        // modifier flags: 1 Shift, 2 Alt, 4 Ctrl, 8 Win
        keys.add(new CombinationKey("Ctrl+C","复制",KeyEvent.KEYCODE_C,4));
        keys.add(new CombinationKey("Ctrl+V","粘贴",KeyEvent.KEYCODE_V,4));
        keys.add(new CombinationKey("Ctrl+X","剪切",KeyEvent.KEYCODE_X,4));
        keys.add(new CombinationKey("Ctrl+A","全选",KeyEvent.KEYCODE_A,4));
        keys.add(new CombinationKey("Ctrl+Z","撤销",KeyEvent.KEYCODE_Z,4));
        keys.add(new CombinationKey("Ctrl+S","保存",KeyEvent.KEYCODE_S,4));

        if(isFullScreen) {
            // Any non-zero saved state counts as on: the toggle then reads 常亮 in the minor_switch
            // colour, otherwise 不常亮 in the hint colour.
            boolean screenOn= AppSettings.getInstance().getScreenOnState()!=0;
            keys.add(new IconCombinationKey("常亮模式", screenOn ? "常亮" : "不常亮",
                    R.drawable.light, screenOn ? R.color.minor_switch : R.color.text_hint));
        }

        keys.add(new CombinationKey("Win+D","返回桌面",KeyEvent.KEYCODE_D,8));
        keys.add(new CombinationKey("Win+R","运行",KeyEvent.KEYCODE_R,8));
        keys.add(new CombinationKey("Alt+F4","关闭窗口",KeyEvent.KEYCODE_F4,2));
        // Masks add up: 6 is Ctrl 4 plus Alt 2, and the next line's 5 is Ctrl 4 plus Shift 1.
        keys.add(new CombinationKey("Ctrl+Alt+Del","安全窗口",KeyEvent.KEYCODE_FORWARD_DEL,6));
        keys.add(new CombinationKey("Ctrl+Shift+Esc","任务管理器",KeyEvent.KEYCODE_ESCAPE,5));
        keys.add(new CombinationKey("Win+E","资源管理器",KeyEvent.KEYCODE_E,8));

        // With both icon keys added the list has 14 entries, the screen toggle at position 6 and
        // this key at 13.
        if(isFullScreen) {
            keys.add(new IconCombinationKey("操作提示", R.drawable.cue));
        }

        this.listener=listener;
    }

    @Override
    public int getItemViewType(int position) {
        // With 14 keys the list forms two runs of seven: positions 0 and 7 use the left layout,
        // and 6 and 13, which hold the two icon keys, use the right2 layout.
        if (keys.size() == 14) {
            if (position == 0 || position == 7) {
                return 1;
            } else if (position == 6 || position == 13) {
                return 4;
            } else {
                return 2;
            }
        }
        // Otherwise keys form groups of four: position 4 gives 4%4 = 0, left; position 7 gives
        // (7+1)%4 = 0, right; position 5 matches neither, middle. With 12 keys that makes three
        // groups.
        if (position%4 == 0) {
            return 1;
        } else if ((position+1)%4 == 0) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        KeyViewHolder holder=null;
        switch (viewType){
            case 1:
                holder=new KeyViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                .inflate(R.layout.adapter_combination_key_left,parentViewGroup,false));
                break;
            case 2:
                holder=new KeyViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_combination_key_middle,parentViewGroup,false));
                break;
            case 3:
                holder=new KeyViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_combination_key_right,parentViewGroup,false));
                break;
            case 4:
                holder=new KeyViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_combination_key_right2,parentViewGroup,false));
                break;

        }

        // Set after the switch so every holder gets the listener current at creation; the switch
        // covers every type getItemViewType returns.
        holder.listener=listener;
        return holder;
    }

    @Override
    public void onBindViewHolder(KeyViewHolder holder, int position) {
        CombinationKey key=keys.get(position);
        holder.key=key;
        holder.keyNameText.setText(key.getKeyName());
        holder.descriptionText.setText(key.getDescription());
        // Visibility is set in both branches because a recycled holder may have hidden the text
        // for an earlier key.
        if(key.getDescription()==null){
            holder.descriptionText.setVisibility(View.GONE);
        }else{
            holder.descriptionText.setVisibility(View.VISIBLE);
        }

        if(key instanceof IconCombinationKey){
            IconCombinationKey iconKey = (IconCombinationKey) key;
            // A colour id of 0 means none, leaving the current text colour.
            if(iconKey.getDescriptionColorRes()!=0){
                holder.descriptionText.setTextColor(holder.descriptionText.getResources()
                        .getColor(iconKey.getDescriptionColorRes()));
            }
            holder.icon.setImageResource(iconKey.getIconRes());
        }
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }
}
