/*
 * Shows the category tree one level around the current search path and returns the chosen category
 * as an updated search condition. initNodeListFromIntent reads the condition, sibling clusters,
 * child clusters and selected paths from the intent, then finds the current and parent category
 * paths. buildFilterLister flattens these into ClusterNode rows typed parent, sibling, selected or
 * child. CategoryAdapter indents and decorates each row by that type. A tap writes the node's path
 * into the condition, resets paging and finishes with RESULT_OK.
 */
package com.qq.buy.pp.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.search.PPSearchResult.Cluster;
import com.qq.buy.pp.search.PPSearchResult.Path;
import com.qq.buy.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class PPCategoryFilterActivity extends SubActivity implements AdapterView.OnItemClickListener{
	/**
	 * the selected categories from last page
	 */
	protected List<Path> mPathList;
	
	/**
	 * the current search condition
	 */
	protected PPSearchCondition mSearchCond;
	
	/**
	 * List that shows the rows built by buildFilterLister; its adapter is always a
	 * CategoryAdapter.
	 */
	protected ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_category_filter_layout);
		
		initBackButton();
		
		mListView = (ListView) this.findViewById(R.id.search_category_filter_list_view);
		
		Intent intent = getIntent();
		if(intent != null){
			initNodeListFromIntent(intent);
		}else{
			finish();
		}
	}

	private void initNodeListFromIntent(Intent intent) {
		if(intent != null ){
			mSearchCond = (PPSearchCondition) intent.getSerializableExtra("pp_search_condition");
			List<Cluster> broCls = (List<Cluster>) intent.getSerializableExtra("pp_search_brother_clusters");
			List<Cluster> childCls = (List<Cluster>) intent.getSerializableExtra("pp_search_children_clusters");
			// Without a search condition there is nothing to refine, so the screen closes before
			// any adapter is set.
			if(mSearchCond == null){
				finish();
			}else{
				Path curPath = null;
				Path parentPath = null;
				mPathList = (List<Path>) intent.getSerializableExtra("pp_search_path");
				if(mPathList != null && mPathList.size()>0){
					// last category path is the current one, the one before it is its parent
					for(int len = mPathList.size()-1;len>-1;len--){
						// Non-category paths are skipped. Example: [category A, property X,
						// category B] gives current B and parent A; with only one category, parent
						// stays null.
						Path p = mPathList.get(len);
						if(p.isCategory()){
							if(curPath != null){
								parentPath = p;
								break;
							}else{
								curPath = p;
							}
						}
					}
				}
				// Null cluster lists are allowed; buildFilterLister picks its layout from which
				// lists are present.
				List<ClusterNode> list = buildFilterLister(curPath, parentPath, broCls, childCls);
				CategoryAdapter adapter = new CategoryAdapter();
				adapter.setClusterNodes(list);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(this);
			}
		}
		
		
	}
	
	/**
	 * Builds the rows in display order: the parent row first when there is one, then siblings in
	 * their given order with the selected one followed at once by its children. Without siblings,
	 * it shows the current path alone, followed by its children. allCount totals the counts of the
	 * sibling-level rows.
	 */
	private List<ClusterNode> buildFilterLister(Path curNode, Path parent, List<Cluster> broClusters, List<Cluster> childClusters) {
		List<ClusterNode> list = new LinkedList<ClusterNode>();
		
		int allCount = 0;
		if(curNode == null && parent != null){
			return list;
		}
		
		// With no category chosen, the current node becomes a synthetic root with id "0" and an
		// empty path.
		if(curNode == null && parent == null){
			curNode = new Path();
			curNode.itemName = "所有分类";
			curNode.itemId = "0";
			curNode.pathStr = "";
		}else if(curNode != null && parent == null && !StringUtils.isBlank(mSearchCond.getKeyword())){
			parent = new Path();
			parent.itemName = "所有分类";
			parent.itemId = "0";
			parent.pathStr = "";
		}
		
		if(parent != null){
			ClusterNode node = new ClusterNode(parent);
			node.nodeType = ClusterNode.NODE_LEVEL_PARENT;
			list.add(node);
		}
		
		if(broClusters != null){
			String selectedPath = curNode.pathStr;
			// children go under the selected node
			for(Cluster cls : broClusters){
				ClusterNode node = new ClusterNode(cls);
				// The sibling whose path equals the current path becomes the selected row. When
				// children exist, its count is replaced by their sum. Example: children 5 and 7
				// give 12.
				if(cls.path.equals(selectedPath)){
					node.nodeType = ClusterNode.NODE_LEVEL_SELECTED;
					list.add(node);
					if(childClusters != null){		// add childClusters
						int childCount = 0;
						for(Cluster child : childClusters){
							ClusterNode childNode = new ClusterNode(child);
							childNode.nodeType = ClusterNode.NODE_LEVEL_CHILD;
							childCount += child.count;
							list.add(childNode);
						}
						node.count = childCount;
						allCount += node.count;
					}else{
						allCount += node.count;
					}
				}else{
					node.nodeType = ClusterNode.NODE_LEVEL_BROTHER;
					list.add(node);
					allCount += node.count;
				}
			}
		}else{
			
			// A node built from a Path starts with count 0, so this row shows the children's sum,
			// or 0 when there are none.
			ClusterNode node = new ClusterNode(curNode);
			node.nodeType = ClusterNode.NODE_LEVEL_SELECTED;
			list.add(node);
			int childCount = 0;
			if(childClusters != null){	// add normal items
				for(Cluster child : childClusters){
					ClusterNode childNode = new ClusterNode(child);
					childNode.nodeType = ClusterNode.NODE_LEVEL_CHILD;
					childCount += child.count;
					list.add(childNode);
				}
				node.count = childCount;
			}
			allCount += node.count;
		}
		// The parent row is always at index 0 when present. Example: a sibling with 3 plus a
		// selected row whose children have 5 and 7 gives 15.
		if(parent != null && broClusters != null){
			// 除开parent以外的其他节点就好了
			ClusterNode node = list.get(0);
			node.count = allCount;
			list.set(0, node);
		}
		return list;
	}
	

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
		// Rows come straight from the CategoryAdapter list, so position maps one to one to a
		// ClusterNode.
		ClusterNode node = (ClusterNode) adapter.getItem(position);
		if(mSearchCond == null){
			mSearchCond = new PPSearchCondition();
		}
		if(node.nodeType != ClusterNode.NODE_LEVEL_CHILD){
			// 非子分类节点时清除价格区间
			mSearchCond.setMaxPrice(-1);
			mSearchCond.setMinPrice(-1);
		}
		// The first page and the positive flag are forced so the caller's new search starts from
		// the top.
		mSearchCond.setPageNum(1);
		mSearchCond.setPositive(true);
		mSearchCond.setPathStr(node.path);
		
		Intent intent = new Intent();
		intent.putExtra("pp_search_condition", mSearchCond);
		// The root node has an empty path, so only real categories return a display name under
		// "pp_search_path".
		if(node.path.length() >0){
			intent.putExtra("pp_search_path", node.name);
		}
		setResult(RESULT_OK, intent);
		finish();
		
	}
	
	/**
	 * search condition filter adapter
	 *
	 */
	class CategoryAdapter extends BaseAdapter {
		
		private List<ClusterNode> list = new LinkedList<ClusterNode>();
		/**
		 * One indent step, three spaces, added per level.
		 */
		private final String span = "   ";
		private String broSpan = "";
		/**
		 * Children start one step deeper than siblings; setClusterNodes adds one more step to both
		 * when a parent row exists.
		 */
		private String childSpan = span;
		
		/**
		 * Example: with a parent row, siblings get 3 spaces and children 6; without one, siblings
		 * get none and children 3. Call it once per adapter, since each call appends to the
		 * current indents.
		 */
		public void setClusterNodes(List<ClusterNode> nodeList) {
			this.list = nodeList;
			for(ClusterNode node : nodeList){
				if(node.nodeType == ClusterNode.NODE_LEVEL_PARENT){
					// indent everything below the parent one more level
					broSpan = broSpan + span;
					childSpan = childSpan + span;
					break;
				}
			}
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses rows through Holder. Counts appear only on selected and child rows, the arrow
		 * only on the parent, and the selection mark only on the selected row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				convertView = LayoutInflater.from(PPCategoryFilterActivity.this).inflate(R.layout.pp_search_category_filter_item, null);
				// Explicit layout params are set because the row is inflated without a parent
				// view.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(params);
				Holder holder = new Holder();
				holder.titleView = (TextView) convertView.findViewById(R.id.search_cluster_name);
				holder.countView = (TextView) convertView.findViewById(R.id.search_cluster_count);
				holder.parentArrow = convertView.findViewById(R.id.search_cluster_to_parent_arrow);
				holder.selectedView = convertView.findViewById(R.id.search_cluster_selected_item);
				convertView.setTag(holder);
			}
			Holder holder = (Holder) convertView.getTag();
			
			ClusterNode node = (ClusterNode) getItem(position);
			if(node.nodeType == ClusterNode.NODE_LEVEL_SELECTED || node.nodeType == ClusterNode.NODE_LEVEL_CHILD)	{
				String countStr = "";
				// A zero count leaves the text empty but keeps the view visible, so selected and
				// child rows stay aligned.
				if(node.count > 0){
					countStr = "("+node.count+")";
				}
				holder.countView.setVisibility(View.VISIBLE);
				holder.countView.setText(countStr);
			}else{
				holder.countView.setVisibility(View.INVISIBLE);
			}
			
			
			if(node.nodeType == ClusterNode.NODE_LEVEL_PARENT){  // parent
				holder.titleView.setText(node.name);
				holder.parentArrow.setVisibility(View.VISIBLE);
				holder.selectedView.setVisibility(View.GONE);
			}else if(node.nodeType == ClusterNode.NODE_LEVEL_BROTHER){
				holder.titleView.setText(broSpan + node.name);
				holder.parentArrow.setVisibility(View.GONE);
				holder.selectedView.setVisibility(View.GONE);
			}else if(node.nodeType == ClusterNode.NODE_LEVEL_SELECTED){ // selectedNode
				holder.titleView.setText(broSpan + node.name);
				holder.parentArrow.setVisibility(View.GONE);
				holder.selectedView.setVisibility(View.VISIBLE);
			}else if(node.nodeType == ClusterNode.NODE_LEVEL_CHILD){	// children
				holder.titleView.setText(childSpan + node.name);
				holder.parentArrow.setVisibility(View.GONE);
				holder.selectedView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class Holder{
			TextView titleView;
			TextView countView;
			View parentArrow;
			View selectedView;
		}
	}
	
	/**
	 * display unit
	 * 
	 */
	public static class ClusterNode {
		public static final int NODE_LEVEL_PARENT = 1;	// parent cluster/path
		public static final int NODE_LEVEL_BROTHER = 2;	// brother cluster
		public static final int NODE_LEVEL_CHILD = 3;	// children clusters
		public static final int NODE_LEVEL_SELECTED = 4;	// selected cluster/path
		
		String name;		// cluster name
		String path;		// cluster path
		int count;			// cluster count
		/**
		 * One of the NODE_LEVEL constants; buildFilterLister sets it after construction, and it is
		 * 0 until then.
		 */
		int nodeType;
		
		public ClusterNode(Cluster cluster) {
			super();
			this.name = cluster.clusterName;
			this.path = cluster.path;
			this.count = cluster.count;
		}

		public ClusterNode(Path path) {
			// For a non-category path, name, path and count all keep their default values.
			if(path.isCategory()){
				this.name = path.itemName;
				this.path = path.pathStr;
				this.count = 0;
				
			}
		}
		
	}
}
