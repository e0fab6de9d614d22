/*
 * Shows any list as text rows in a list view: items that are CharSequences are shown directly, and
 * all other items through toString(). It also provides the HeaderProvider side, where items are
 * grouped under a header holding the first character of their text. Both constructors go through
 * init, and the array version wraps the array with Arrays.asList. Inflated rows keep a holder in
 * their tag, so reused views skip findViewById.
 */
package com.smart.box.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class GenericArrayAdapter<T> extends BaseAdapter implements HeaderProvider{

    private List<T> items;
    private int textViewResourceId;
    private int dropDownViewResourceId;
    private LayoutInflater inflater;


    protected class ItemHolder {
        public TextView textView;
    }

    protected class DropDownHolder {
        public TextView textView;
    }
    /**
     * Constructor
     *
     * @param _items the objects to represent in the ListView.
     * @param _dropDownViewResourceId The resource ID for a layout file containing a
     * TextView to use when instantiating header views.
     * @param _textViewResourceId The resource ID for a layout file containing a
     * TextView to use when instantiating item views.
     */
    public GenericArrayAdapter( Context context,List<T> _items,int _dropDownViewResourceId,int _textViewResourceId) {
        this.init(context,_items,_dropDownViewResourceId,_textViewResourceId);
    }

    public GenericArrayAdapter( Context context, T[] _items,int _dropDownViewResourceId,int _textViewResourceId) {
        this.init(context,Arrays.asList(_items),_dropDownViewResourceId, _textViewResourceId);

    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Items whose text starts with the same character share a header, since the id is that
     * character's value; "Apple" and "Avocado" both give 'A', which is 65. The match is
     * case-sensitive, and every item's text must be non-empty.
     */
    @Override
    public long getHeaderId(int position) {
        //return the first character of the  item as ID because this is how I want to header to be grouped
        T item=getItem(position);
        CharSequence text;
        if (item instanceof  CharSequence){
            text=(CharSequence)item;
        }else{
            text=item.toString();
        }
        return text.subSequence(0, 1).charAt(0);
    }


    /**
     * Builds the header from the drop-down layout, whose TextView must have the id
     * android.R.id.text1, and shows only the item's first character. A reused convertView must be
     * one made here, because its tag is cast to DropDownHolder.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        DropDownHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(this.dropDownViewResourceId,parent, false);
            holder =new DropDownHolder() ;
            holder.textView=(TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (DropDownHolder) convertView.getTag();
        }

        T item=this.getItem(position);
        CharSequence text;
        if (item instanceof  CharSequence){
            text=(CharSequence)item;
        }else{
            text=item.toString();
        }
        holder.textView.setText(text.subSequence(0, 1));
        return convertView;

    }


    /**
     * Positions double as ids, so they are only stable while the list does not change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取数据项
     */
    @Override
    public T  getItem(int position) {
        return this.items.get(position);

    }

    /**
     * Item rows use the layout given as _textViewResourceId and need a TextView with the id
     * android.R.id.text1; the tag of a reused view is cast to ItemHolder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(this.textViewResourceId, parent,false);
            holder=new ItemHolder() ;
            holder.textView=(TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder)convertView.getTag();
        }

        T item=this.getItem(position);
        if (item instanceof  CharSequence){
            holder.textView.setText((CharSequence)item);
        }else{
            holder.textView.setText(item.toString());
        }
        return  convertView;
    }

    private  void  init(Context context,List<T> _items,int _dropDownViewResourceId,int _textViewResourceId){
        this.items = _items;
        this.dropDownViewResourceId=_dropDownViewResourceId;
        this.textViewResourceId =_textViewResourceId;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returning false makes the ListView ask isEnabled for each position, which this class
     * inherits unchanged from BaseAdapter.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

}
