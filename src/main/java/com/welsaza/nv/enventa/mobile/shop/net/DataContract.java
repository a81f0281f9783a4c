/*
 * Checks parsed server replies for the fields that the loaders go on to read, turning a missing
 * field into a DataContractException. Each assert method takes a Response already produced by
 * DataLoader.parse, and the category check hands off to the category and product checks for
 * whichever body the reply carries. The category and bookmark checks skip their body checks for
 * error replies, because the payload then sits in the error field.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;

@Deprecated
public class DataContract {
	
	
	/**
	 * Settings replies are checked even when they carry an error, so an error reply without
	 * settings fails here as a contract violation.
	 */
	void assertCorrectGetSettingsResponse(Response response) throws DataContractException {
		if(null == response)
			throw new DataContractException("Response may not be null!");

		if(null == response.settings)
			throw new DataContractException("Settings may not be null!");
				
		Settings set = response.settings;
		if(null == set.properties)
			throw new DataContractException("properties may not be null!");

		if(null == set.urlPatterns)
			throw new DataContractException("urlPatterns may not be null!");
	}
	
	void assertCorrectGetCategoryResponse(Response response) throws DataContractException {
		if(null == response)
			throw new DataContractException("Response may not be null!");
				
		if (false == response.isError()) {
			// Either body is enough; when both are present, both are checked.
			if(null == response.category && null == response.product)
				throw new DataContractException("A valid response has contain either a category or a product!");
			
			if (null != response.category)
				assertCorrectCategory(response.category);
			
			if (null != response.product)
				assertCorrectProduct(response.product);
		}
	}
	
	/**
	 * Expects a non-null category; only its path, labels map and entries list are checked, not
	 * their contents.
	 */
	void assertCorrectCategory(Category category) throws DataContractException {
		
		if (category.path == null)
			throw new DataContractException("Category path may not be null!");

		if(null == category.labels)
			throw new DataContractException("Category 'id -> label map' may not be null!");
		
		if(null == category.entries)
			throw new DataContractException("entries may not be null!");
	}
	
	void assertCorrectProduct(Product product) throws DataContractException {
		if (product.path == null)
			throw new DataContractException("product path may not be null!");
	}
	
	void assertCorrectGetBookmarkOverviewResponse(Response response) throws DataContractException {
		if(null == response)
			throw new DataContractException("Response may not be null!");
				
		if (false == response.isError()) {
			if(null == response.bookmarks)
				throw new DataContractException("bookmarks may not be null!");
		}
	}
	
	void assertCorrectGetLiveSearchResponse(Response response) throws DataContractException {
		
	}
	
	void assertCorrectGetArticleResponse(Response response) throws DataContractException {
		
	}
}
