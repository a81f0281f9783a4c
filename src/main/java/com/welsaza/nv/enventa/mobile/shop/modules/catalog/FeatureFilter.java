/*
 * Holds a product's articles and feature names, counts each feature's values across the articles,
 * and records which value the user has chosen for each feature. Instances are built through
 * fromProduct or fromArticles, which check the inputs and then run initialize to build one counter
 * per feature. setSelectionFor accepts only known feature ids and counted values, and the static
 * matches methods test an article's feature map against every stored selection. Each instance gets
 * a sequential id, and its string form is what FeatureFilterActivity looks up in MemoryCache and
 * returns in its result.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import androidx.collection.ArrayMap;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;

import java.util.Map;

final class FeatureFilter {
	
	/**
	 * Shared by all instances and bumped once per construction in the instance initializer, so ids
	 * run 0, 1, 2 in creation order within a process.
	 */
	private static int nextId = 0;

	private final int mId;

	private final Product mProduct;
	
	/**
	 * Feature id to value counter, filled once by initialize. Features whose counter has a size of
	 * one or less are left out, so these keys can be a subset of mProductFeatures.
	 */
	private final Map<Integer, FeatureCounter> mFeatureCounters;

	/**
	 * Feature id to the chosen value. A feature has an entry only while a value is selected, which
	 * isFiltering relies on.
	 */
	private final Map<Integer, String> mFeatureSelections;

	/**
	 * All features associated with an product.
	 * Use this to read the names (and IDs) of the features.
	 */
	private final Map<Integer, String> mProductFeatures;
	
	/**
	 * All real articles that have feature selections that can be used to filter the articles.
	 */
	private final Article[] mArticles;
	
	{
		mId = nextId++;
	}
	
	public String getId() {
		return String.valueOf(mId);
	}
	
	public Map<Integer, String> getProductFeatures() {
		return mProductFeatures;
	}
	
	private void initialize() {
		for (final int fId: mProductFeatures.keySet()) {
			FeatureCounter counter = new FeatureCounter();
			
			for (Article a: mArticles) {
				if (a.features != null) {
					String featureValue = a.features.get(fId);
					
					if (featureValue != null) {
						counter.increment(featureValue);
					}
				}
			}
			
			// A counter of size one or zero offers nothing to choose between, so that feature gets
			// no counter and no selector row.
			if (counter.size() > 1) {
				mFeatureCounters.put(fId, counter);
			}
		}
	}
	
	private void assertCorrectArguments(Article[] articles, Map<Integer, String> features) {
		if (articles == null)
			throw new IllegalArgumentException("articles == null");
		
		if (features == null)
			throw new IllegalArgumentException("features == null");
	}
	
	Map<Integer, FeatureCounter> getFeatureCounters() {
		return mFeatureCounters;
	}
	
	Map<Integer, String> getFeatures() {
		return mProductFeatures;
	}
	
	FeatureCounter getFeatureCounter(int featureId) {
		FeatureCounter fc = mFeatureCounters.get(featureId);
		
		if (fc == null)
			throw new IllegalArgumentException(String.format("Invalid feature ID: %d", featureId));
		
		return fc;
	}
	
	String getSelectionFor(int featureId) {
		return mFeatureSelections.get(featureId);
	}
	
	/**
	 * A null selection means "not set" and removes the feature's entry.
	 */
	public void setSelectionFor(int featureId, String selection) {
		// Checked against all product features, not just the ones that kept a counter.
		if (!mProductFeatures.containsKey(featureId))
			throw new IllegalArgumentException(String.format("Invalid feature ID: %d", featureId));
		
		if (selection != null) {
			FeatureCounter counter = mFeatureCounters.get(featureId);
			
			if (!counter.containsFeatureValue(selection)) {
				throw new IllegalArgumentException(String.format("'%s' is not a valid selection for this feature!", selection));
			}
		}
		
		if (selection == null) mFeatureSelections.remove(featureId);
		else mFeatureSelections.put(featureId, selection);
	}
	
	/**
	 * True as soon as any feature has a selection.
	 */
	public boolean isFiltering() {
		return mFeatureSelections.size() > 0;
	}
	
	private FeatureFilter(Article[] articles, Map<Integer, String> features, Product product) {
		assertCorrectArguments(articles, features);

		mProduct = product;
		mArticles = articles;
		mProductFeatures = features;
		mFeatureSelections = new ArrayMap<Integer, String>();
		mFeatureCounters = new ArrayMap<Integer, FeatureCounter>();
		initialize();
	}
	
	static FeatureFilter fromProduct(final Product product) {
		// A null product is rejected with an empty message. Otherwise the product's own articles
		// and features are passed on, and null ones fail in the constructor's argument check.
		if (product != null) {
			return fromArticles(product.articles, product.features, product);
		} else
			throw new IllegalArgumentException("");
	}
	
	static FeatureFilter fromArticles(Article[] articles, Map<Integer, String> features, Product product) {
		return new FeatureFilter(articles, features, product);
 	}
	
	public static boolean matches(Article article, FeatureFilter filter) {
		if (article == null)
			throw new IllegalArgumentException("article == null!");
		
		return matches(article.features, filter);
	}
	
	/**
	 * Null features never match, and a null filter matches anything. Every stored selection must
	 * equal the article's value for that feature id. With selections {1: "Red", 2: "XL"}, an
	 * article with {1: "Red", 2: "M"} fails on id 2, and an empty selection map returns true.
	 */
	public static boolean matches(Map<Integer, String> features, FeatureFilter filter) {
		if (features == null)
			return false;
		
		if (filter == null)
			return true;
		
		final Map<Integer, String> selections = filter.mFeatureSelections;

		for (int fId: selections.keySet()) {
			String selection = selections.get(fId);
			
			if (selection == null)
				continue;
			
			if (!selection.equals(features.get(fId))) {
				return false;
			}
		}
		
		return true;
	}
	
}
