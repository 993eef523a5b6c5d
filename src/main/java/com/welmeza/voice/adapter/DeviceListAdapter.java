/*
 * Feeds an ExpandableListView with a two-level tree of ParentEntity items, each either a server
 * horn device or a named group, with ChildEntity items beneath. The framework sizes the tree
 * through getGroupCount and getChildrenCount, then binds rows in getGroupView and getChildView,
 * which recycle views through GroupViewHolder and ChildViewHolder. Those holders draw names and
 * online icons and, according to the shared mode field, show an arrow, a checkbox or a login icon.
 * Child rows under a group also get nested rows for siblings sharing a serial number. Button taps
 * go back to the caller as positions through the listener interfaces.
 */
package com.welmeza.voice.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmeza.voice.R;
import com.welmeza.voice.bean.ChildEntity;
import com.welmeza.voice.bean.ParentEntity;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.net.bean.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private GroupClickListener groupLoginListener;
    private ChildClickListener childLoginListener;
    private GroupClickListener groupCheckListener;
    private ChildClickListener childCheckListener;
    /**
     * Read each time a row is bound, so rows change only after the list redraws. Values other than
     * 0 and 1 take the login branch for IPCHPOWER groups and ordinary child rows, but server-horn
     * group rows and nested rows show the login icon only when the mode is exactly 2.
     */
    private int mode;

    /**
     * One entry per group row. A server-horn entry is read through serverHorn and a group entry
     * through group, and either may carry childEntities.
     */
    private ArrayList<ParentEntity> parentEntities;

    //设置模式: 0 选择按钮, 1 没有按钮, 2 登录按钮
    public void setMode(int mode) {
        this.mode = mode;
    }


    /**
     * Keeps the caller's list itself rather than a copy, so the caller's later edits are what the
     * next redraw shows.
     */
    public DeviceListAdapter(Context context, ArrayList<ParentEntity> parentEntities) {
        this.context = context;
        this.parentEntities = parentEntities;
    }

    /**
     * A server-horn parent whose type is not IPCHPOWER gives null. Every other parent indexes
     * childEntities directly by position.
     */
    public ChildEntity getChildEntity(int groupPosition, int childPosition) {
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        if (parentEntity.isServerHorn) {
            //只有IPCHPOWER类型的ServerHorn有子项
            return "IPCHPOWER".equals(parentEntity.serverHorn.Type) ? parentEntity.childEntities.get(childPosition) : null;
        } else {
            return parentEntity.childEntities.get(childPosition);
        }

    }


    @Override
    public Object getGroup(int groupPosition) {
        return parentEntities.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null list counts as zero groups.
        return parentEntities != null ? parentEntities.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        GroupViewHolder groupViewHolder;
        // Inflates a row only when the framework has no recycled view; otherwise it reuses the
        // holder cached in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_parent, null);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // Both calls must run on every bind, since a recycled row still shows the previous group's
        // icons, visibility and click targets.
        groupViewHolder.updateState(groupPosition, isExpanded, parentEntity.isServerHorn, parentEntity.serverHorn);
        groupViewHolder.bindGroup(parentEntities.get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Mirrors getChildEntity. For example, an IPTRUMPET parent holding three entries still reports
     * 0, so the framework never asks for those children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        if (parentEntity.isServerHorn) {
            if ("IPCHPOWER".equals(parentEntity.serverHorn.Type)) {
                return parentEntity.childEntities.size();
            } else {
                return 0;
            }

        } else {
            return parentEntity.childEntities.size();
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildEntity(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // When getChildEntity gives null, no row is built and null is returned.
        if (getChildEntity(groupPosition, childPosition) == null) {
            convertView = null;
        } else {
            ChildViewHolder childViewHolder;
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.item_group_child, null);
                childViewHolder = new ChildViewHolder(convertView);

                convertView.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }

            // Names and icons are drawn first, then the buttons and their click targets for this
            // position.
            childViewHolder.bindChild(groupPosition, childPosition);
            childViewHolder.updateChildState(groupPosition, childPosition);

            // Nested rows are rebuilt on every bind, so a recycled row must drop the previous
            // child's rows before new ones are added.
            childViewHolder.clearChildren();

            ParentEntity parentEntity = parentEntities.get(groupPosition);
            // Nested rows are built only under group parents, and only for children that are not
            // server horns.
            if (!parentEntity.isServerHorn) {
                ChildEntity child = parentEntity.childEntities.get(childPosition);
                if (!child.isServerHorn) {
                    // Collects every entry in this parent that shares the child's SN, the child
                    // itself included. For example, with children A (SN x), B (SN x, with
                    // groupInfo) and C (SN y), binding A gathers A and B, and addSubChildren then
                    // draws rows only for entries that have a groupInfo.
                    List<ChildEntity> childEntities = new ArrayList<>();
                    for (ChildEntity childEntity : parentEntity.childEntities) {
                        if (child.serverHorn.SN.equals(childEntity.serverHorn.SN)) {
                            childEntities.add(childEntity);
                        }
                    }
                    childViewHolder.addSubChildren(childEntities, groupPosition, childPosition);
                }
            }
        }
        return convertView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        // Only group parents with at least one child allow child selection; server-horn parents
        // never do.
        return !parentEntity.isServerHorn && parentEntity.childEntities.size() > 0;
    }

    /**
     * Caches the four views of a group row so getGroupView does not search the layout on each
     * bind.
     */
    class GroupViewHolder {
        private ImageView selectView;
        private ImageView loginView;
        private TextView nameView;
        private ImageView arrowView;

        public GroupViewHolder(View itemView) {
            nameView = itemView.findViewById(R.id.groupTV);
            arrowView = itemView.findViewById(R.id.iv_arrow);
            loginView = itemView.findViewById(R.id.iv_login);
            selectView = itemView.findViewById(R.id.iv_select);
        }

        /**
         * A server horn shows its alias with a device icon for IPTRUMPET and an amplifier icon for
         * any other type, the online or offline version chosen by isOnline. A group shows its name
         * with a location icon.
         */
        public void bindGroup(ParentEntity parentEntity) {

            if (parentEntity.isServerHorn) {
                nameView.setText(parentEntity.serverHorn.AliasName);
                Drawable drawable;
                if ("IPTRUMPET".equals(parentEntity.serverHorn.Type)) {
                    if (parentEntity.serverHorn.isOnline) {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_dev_online);
                    } else {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_dev_offline);
                    }
                } else {
                    if (parentEntity.serverHorn.isOnline) {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_online);
                    } else {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_offline);
                    }
                }

                // setCompoundDrawables uses the drawable's bounds as given, so they are set to its
                // minimum size first; without bounds the icon would not appear.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nameView.setCompoundDrawables(drawable, null, null, null);
            } else {
                nameView.setText(parentEntity.group.name);
                Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_location);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nameView.setCompoundDrawables(drawable, null, null, null);
            }
        }

        /**
         * Listeners are reattached on each bind so they report this groupPosition, not one
         * captured when a recycled view was first bound. Group rows get only an arrow. IPCHPOWER
         * rows show the arrow in mode 0, nothing in mode 1 and the login icon otherwise. Other
         * server horns show the login icon in mode 2, the checkbox from isChecked in mode 0 and
         * nothing otherwise.
         */
        public void updateState(int groupPosition, boolean isExpanded, boolean isServerHorn, ServerHorn serverHorn) {
            loginView.setOnClickListener(view -> {
                if (groupLoginListener != null) {
                    groupLoginListener.onGroupClick(groupPosition);
                }
            });

            selectView.setOnClickListener(view -> {
                if (groupCheckListener != null) {
                    groupCheckListener.onGroupClick(groupPosition);
                }
            });

            if (!isServerHorn) {
                arrowView.setVisibility(View.VISIBLE);
                loginView.setVisibility(View.GONE);
                selectView.setVisibility(View.GONE);
                if (isExpanded) {
                    arrowView.setImageResource(R.mipmap.ic_arrow_up);
                } else {
                    arrowView.setImageResource(R.mipmap.ic_arrow_down);
                }
            } else {
                // IPCHPOWER group rows never show a checkbox; in mode 0 their child rows carry the
                // checkbox instead.
                if ("IPCHPOWER".equals(serverHorn.Type)) {
                    selectView.setVisibility(View.GONE);
                    if(mode==0){
                        arrowView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.GONE);

                        if (isExpanded) {
                            arrowView.setImageResource(R.mipmap.ic_arrow_up);
                        } else {
                            arrowView.setImageResource(R.mipmap.ic_arrow_down);
                        }
                    }else if(mode==1){
                        arrowView.setVisibility(View.GONE);
                        loginView.setVisibility(View.GONE);
                    }else {
                        arrowView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        // The login icon follows the device's own isLogin flag.
                        if (serverHorn.isLogin) {
                            loginView.setImageResource(R.mipmap.ic_login_online);
                        } else {
                            loginView.setImageResource(R.mipmap.ic_login_offline);
                        }
                    }
                } else {
                    arrowView.setVisibility(View.GONE);

                    if (mode == 2) {
                        loginView.setVisibility(View.VISIBLE);
                        selectView.setVisibility(View.GONE);

                        if (serverHorn.isLogin) {
                            loginView.setImageResource(R.mipmap.ic_login_online);
                        } else {
                            loginView.setImageResource(R.mipmap.ic_login_offline);
                        }

                    } else if (mode == 0) {
                        selectView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.GONE);

                        if (serverHorn.isChecked) {
                            selectView.setImageResource(R.mipmap.ic_box_checked);
                        } else {
                            selectView.setImageResource(R.mipmap.ic_box);
                        }

                    } else {
                        selectView.setVisibility(View.GONE);
                        loginView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * Callbacks receive positions, not entities, so the receiver looks the entity up itself, for
     * example with getChildEntity for a child.
     */
    public interface GroupClickListener {
        void onGroupClick(int groupPosition);
    }

    public interface ChildClickListener {
        void onChildClick(int groupPosition, int childPosition);
    }

    /**
     * Each setter replaces the single listener of its kind. Passing null silences that button,
     * since every click handler checks for null before calling.
     */
    public void setOnGroupCheckClickListener(GroupClickListener groupCheckListener) {
        this.groupCheckListener = groupCheckListener;
    }

    public void setOnChildCheckClickListener(ChildClickListener childCheckListener) {
        this.childCheckListener = childCheckListener;
    }

    public void setOnGroupLoginClickListener(GroupClickListener groupLoginListener) {
        this.groupLoginListener = groupLoginListener;
    }

    public void setOnChildLoginClickListener(ChildClickListener childLoginListener) {
        this.childLoginListener = childLoginListener;
    }


    /**
     * Caches the views of a child row; childContainer holds the nested rows that addSubChildren
     * appends.
     */
    class ChildViewHolder {
        private TextView nameView;
        private LinearLayout childContainer;
        private ImageView loginView;
        private ImageView selectView;

        public ChildViewHolder(View itemView) {

            this.nameView = itemView.findViewById(R.id.groupTV);
            this.loginView = itemView.findViewById(R.id.iv_login);
            this.selectView = itemView.findViewById(R.id.iv_select);
            this.childContainer = itemView.findViewById(R.id.ll_child);
        }

        /**
         * Under a server-horn parent, a child that is not a server horn is labelled with its
         * groupInfo name and a device icon. Every other child shows its alias with an amplifier
         * icon for IPCHPOWER and a device icon otherwise. Icons follow serverHorn.isOnline, so
         * every child needs a serverHorn.
         */
        public void bindChild(int groupPosition, int childPosition) {
            // Reads childEntities directly rather than through getChildEntity, so it depends on
            // getChildView having already ruled out the null case.
            ChildEntity childEntity = parentEntities.get(groupPosition).childEntities.get(childPosition);
            Drawable drawable;
            if (parentEntities.get(groupPosition).isServerHorn) {
                if (childEntity.isServerHorn) {
                    nameView.setText(childEntity.serverHorn.AliasName);
                    if ("IPCHPOWER".equals(childEntity.serverHorn.Type)) {
                        if (childEntity.serverHorn.isOnline) {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_online);
                        } else {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_offline);
                        }
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    } else {
                        if (childEntity.serverHorn.isOnline) {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_dev_online);
                        } else {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_dev_offline);
                        }
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                } else {
                    nameView.setText(childEntity.groupInfo.groupName);
                    if (childEntity.serverHorn.isOnline) {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_dev_online);
                    } else {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_dev_offline);
                    }
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                }
            } else {
                if (childEntity.isServerHorn) {
                    nameView.setText(childEntity.serverHorn.AliasName);
                    if ("IPCHPOWER".equals(childEntity.serverHorn.Type)) {
                        if (childEntity.serverHorn.isOnline) {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_online);
                        } else {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_offline);
                        }
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    } else {
                        if (childEntity.serverHorn.isOnline) {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_dev_online);
                        } else {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_dev_offline);
                        }
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                } else {
                    nameView.setText(childEntity.serverHorn.AliasName);
                    if ("IPCHPOWER".equals(childEntity.serverHorn.Type)) {
                        if (childEntity.serverHorn.isOnline) {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_online);
                        } else {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_amplifier_offline);
                        }
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    } else {
                        if (childEntity.serverHorn.isOnline) {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_dev_online);
                        } else {
                            drawable = context.getResources().getDrawable(R.mipmap.ic_dev_offline);
                        }
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                }
            }
            nameView.setCompoundDrawables(drawable, null, null, null);
        }


        public void updateChildState(int groupPosition, int childPosition) {
            // Both values come from the same child, and groupInfo is dereferenced only on the
            // IPCHPOWER path.
            ServerHorn serverHorn = parentEntities.get(groupPosition).childEntities.get(childPosition).serverHorn;
            GroupInfo groupInfo = parentEntities.get(groupPosition).childEntities.get(childPosition).groupInfo;
            loginView.setOnClickListener(view -> {
                if (childLoginListener != null) {
                    childLoginListener.onChildClick(groupPosition, childPosition);
                }
            });

            selectView.setOnClickListener(view -> {
                if (childCheckListener != null) {
                    childCheckListener.onChildClick(groupPosition, childPosition);
                }
            });
            // An IPCHPOWER child never shows a login icon. In mode 0 its checkbox reflects
            // groupInfo.isSelect rather than the device's isChecked.
            if ("IPCHPOWER".equals(serverHorn.Type)) {
                loginView.setVisibility(View.GONE);
                if (mode == 0) {
                    selectView.setVisibility(View.VISIBLE);
                    if (groupInfo.isSelect) {
                        selectView.setImageResource(R.mipmap.ic_box_checked);
                    } else {
                        selectView.setImageResource(R.mipmap.ic_box);
                    }
                } else {
                    selectView.setVisibility(View.GONE);
                }
            } else {
                // Other devices show the checkbox from isChecked in mode 0, nothing in mode 1, and
                // the login icon from isLogin in any other mode.
                if (mode == 0) {
                    selectView.setVisibility(View.VISIBLE);
                    loginView.setVisibility(View.GONE);

                    if (serverHorn.isChecked) {
                        selectView.setImageResource(R.mipmap.ic_box_checked);
                    } else {
                        selectView.setImageResource(R.mipmap.ic_box);
                    }

                } else if (mode == 1) {
                    selectView.setVisibility(View.GONE);
                    loginView.setVisibility(View.GONE);
                } else {
                    selectView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    if (serverHorn.isLogin) {
                        loginView.setImageResource(R.mipmap.ic_login_online);
                    } else {
                        loginView.setImageResource(R.mipmap.ic_login_offline);
                    }
                }
            }


        }

        /**
         * Appends one nested row per entry that has a groupInfo and skips the rest. Clicks on a
         * nested row report the enclosing child's positions rather than the nested row's index, so
         * a listener gets the same pair for every nested row under one child.
         */
        public void addSubChildren(List<ChildEntity> childEntities, int groupPosition, int childPosition) {
            for (ChildEntity childEntity : childEntities) {
                if (childEntity.groupInfo != null) {
                    GroupInfo groupInfo = childEntity.groupInfo;
                    View view = View.inflate(context, R.layout.item_child_child, null);
                    TextView textView = view.findViewById(R.id.childChildTV);
                    ImageView selectView = view.findViewById(R.id.iv_select);
                    ImageView loginView = view.findViewById(R.id.iv_login);

                    loginView.setOnClickListener(v -> {
                        if (childLoginListener != null) {
                            childLoginListener.onChildClick(groupPosition, childPosition);
                        }
                    });
                    selectView.setOnClickListener(v -> {
                        if (childCheckListener != null) {
                            childCheckListener.onChildClick(groupPosition, childPosition);
                        }
                    });
                    // Here the login icon appears only when the mode is exactly 2, and it reads
                    // groupInfo.isLogin. Mode 0 shows the checkbox from groupInfo.isSelect.
                    if (mode == 2) {
                        selectView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        if (groupInfo.isLogin) {
                            loginView.setImageResource(R.mipmap.ic_login_online);
                        } else {
                            loginView.setImageResource(R.mipmap.ic_login_offline);
                        }

                    } else if (mode == 0) {
                        selectView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.GONE);
                        if (groupInfo.isSelect) {
                            selectView.setImageResource(R.mipmap.ic_box_checked);
                        } else {
                            selectView.setImageResource(R.mipmap.ic_box);
                        }
                    } else {
                        selectView.setVisibility(View.GONE);
                        loginView.setVisibility(View.GONE);
                    }
                    textView.setText(groupInfo.groupName);
                    Drawable drawable;

                    // The online icon follows the nested entry's own serverHorn, not the enclosing
                    // child's.
                    if (childEntity.serverHorn.isOnline) {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_dev_online);
                    } else {
                        drawable = context.getResources().getDrawable(R.mipmap.ic_dev_offline);
                    }
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    textView.setCompoundDrawables(drawable, null, null, null);
                    // Views build up in the container until clearChildren runs, which getChildView
                    // calls before each call to this method.
                    childContainer.addView(view);
                }
            }
        }

        public void clearChildren() {
            childContainer.removeAllViews();
        }
    }


}
