/*
 * Loads the category table once, in the constructor, into an in-memory list ordered by id. Lookups
 * by id and by parent then run over that list without touching the database again. Later changes
 * to the table are seen only by a new instance.
 */
package com.dratavel.babiandroid.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratavel.babiandroid.util.DbService;

import java.util.ArrayList;
import java.util.List;

public class CategoryData {

    private List<CategoryModel> list = new ArrayList<CategoryModel>();
	
	/**
	 * Walks the cursor from the first row until it is past the last row. It then closes the cursor
	 * and the helper passed in, so the caller must not rely on dbService staying open.
	 */
	public CategoryData(DbService dbService){
		
		SQLiteDatabase db = dbService.getWritableDatabase();
        Cursor cursor = db.rawQuery("select id,name,parent_id from category order by id", null);  
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {  
        	CategoryModel item = new CategoryModel();   
        	item.setId(cursor.getString(0));
        	item.setName(cursor.getString(1));
        	item.setParent(cursor.getString(2));
        	list.add(item);  
    	    cursor.moveToNext();  
    	}
        cursor.close();	 
        dbService.close();
	}
	
	public List<CategoryModel> getAllCategorys(){	
        return list;
	}
	
	/**
	 * Does a linear scan in which the first match wins. Ids are compared as strings, so "5" does
	 * not match "05". It returns null when nothing matches.
	 */
	public CategoryModel getCategory(String id){
		
		for (CategoryModel categoryModel : list) {
			if(categoryModel.getId().equals(id))
				return categoryModel;
		}
		return null;
	}
	
	public List<CategoryModel> getSubCategorys(String parentId){
		
		List<CategoryModel> subCategories = new ArrayList<CategoryModel>();
		// A null parentId selects top-level categories, meaning those with a null parent.
		// Otherwise null parents are skipped first, so equals is never called on null.
		if(parentId == null){
			for (CategoryModel categoryModel : list) {
				if(categoryModel.getParent() == null) subCategories.add(categoryModel);
			}
			return subCategories;
		}
		for (CategoryModel categoryModel : list) {
			if(categoryModel.getParent() != null && categoryModel.getParent().equals(parentId))
				subCategories.add(categoryModel);
		}
		return subCategories;
	}
}
