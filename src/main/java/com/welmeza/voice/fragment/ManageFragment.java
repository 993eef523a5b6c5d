/*
 * Shows the stored device groups and horns as a two-level list and opens a horn's web page when it
 * is tapped. loadEntities reads every Group and ServerHorn from the app repository and nests each
 * horn under the group whose id equals its groupId. Horns without a group are added as extra
 * top-level rows, and the result is handed to a DeviceListAdapter. It runs when the view is set up
 * and again each time the fragment is shown, rebuilding the rows, the adapter and the click
 * listeners each time.
 */
package com.welmeza.voice.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.BindView;

import com.welmeza.voice.App;
import com.welmeza.voice.R;
import com.welmeza.voice.adapter.DeviceListAdapter;
import com.welmeza.voice.activity.WebActivity;
import com.welmeza.voice.bean.ChildEntity;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ParentEntity;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ManageFragment extends BaseFragment {
    @BindView(R.id.lv_content)
    ExpandableListView lvContent;
    /**
     * Rebuilt by each loadEntities call; the click listeners look rows up in this list by group
     * and child position, so it must be the same list the adapter was given.
     */
    private ArrayList<ParentEntity> parentEntities;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manage;
    }

    @Override
    protected void initView(View rootView) {
        loadEntities();
    }

    public static ManageFragment newInstance() {
        return new ManageFragment();
    }

    private void loadEntities() {
        parentEntities = new ArrayList<>();
        List<Group> groups = App.repository.getGroupDao().queryBuilder().list();
        List<ServerHorn> horns = App.repository.getServerHornDao().queryBuilder().list();
        for (Group group : groups) {
            ParentEntity parentEntity = new ParentEntity();
            parentEntity.isServerHorn = false;
            parentEntity.group = group;
            for (ServerHorn horn : horns) {
                // Equality is tested through group.id.equals, so a horn with a null groupId never
                // becomes a child, and horns whose Type is IPCHPOWER are left out of a group's
                // children.
                if (group.id.equals(horn.groupId)) {
                    if (!"IPCHPOWER".equals(horn.Type)) {
                        ChildEntity childEntity = new ChildEntity();
                        childEntity.isServerHorn = true;
                        childEntity.serverHorn = horn;
                        parentEntity.childEntities.add(childEntity);
                    }
                }
            }
            parentEntities.add(parentEntity);
        }
        // Horns without a group are shown at the top level
        for (ServerHorn horn : horns) {
            // A null or zero groupId counts as ungrouped; these rows follow all group rows, and a
            // horn whose groupId matches no stored group shows up in neither place.
            if (horn.groupId == null || horn.groupId == 0) {
                ParentEntity parentEntity = new ParentEntity();
                parentEntity.isServerHorn = true;
                parentEntity.serverHorn = horn;
                if ("IPCHPOWER".equals(horn.Type)) {
                }
                parentEntities.add(parentEntity);
            }
        }
        DeviceListAdapter adapter = new DeviceListAdapter(context, parentEntities);
        adapter.setMode(1);
        lvContent.setAdapter(adapter);
        lvContent.setOnGroupClickListener((parent, view, groupPosition, id) -> {
            ParentEntity parentEntity = parentEntities.get(groupPosition);
            ServerHorn serverHorn = parentEntity.serverHorn;
            if (parentEntity.isServerHorn) {
                String url = String.format("http://%s", serverHorn.IPV4);
                WebActivity.start(context, url);
            }
            return false;
        });
        // Every child built in loadEntities has isServerHorn set, so each child tap opens that
        // horn's IPV4 address the same way as a top-level horn.
        lvContent.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            ChildEntity childEntity = parentEntities.get(groupPosition).childEntities.get(childPosition);
            if (childEntity.isServerHorn) {
                ServerHorn serverHorn = childEntity.serverHorn;
                String url = String.format("http://%s", serverHorn.IPV4);
                WebActivity.start(context, url);
            }
            return false;
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloading only when the fragment becomes visible rebuilds the list from the repository,
        // so groups or horns changed while it was hidden appear.
        if (hidden == false) {
            loadEntities();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
