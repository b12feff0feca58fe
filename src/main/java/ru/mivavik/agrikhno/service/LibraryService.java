/*
 * Declares the Retrofit calls for the library: the category tree, a single category, a page of a
 * subcategory's articles, an article's content, related articles for an article, and an article
 * found by its URL. Every call marks itself as an Android client and asks the server to close the
 * connection after it replies.
 */
package ru.mivavik.agrikhno.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.ArticleContent;
import ru.mivavik.agrikhno.model.ArticleItem;
import ru.mivavik.agrikhno.model.LibraryCategory;

public interface LibraryService {
    @GET("site/libraryTree")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<LibraryCategory>> getLibraryTree();
    
    /**
     * The subcategory id fills the path segment, and from is added as a query parameter, e.g.
     * site/librarySubCategoryArticles/12?from=20.
     */
    @GET("site/librarySubCategoryArticles/{subcategoryId}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<ArticleItem>> getLibrarySubcategoryArticles(@Path("subcategoryId") int subcategoryId, @Query("from") int from);
    
    @GET("site/article/{id}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<ArticleContent> getArticleContentBy(@Path("id") int articleId);
    
    @GET("site/libraryCategory/{id}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<LibraryCategory> getLibraryCategory(@Path("id") int categoryId);
    
    @GET("readMore/{node}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<ArticleItem>> getReadMoreArticles(@Path("node") int articleId);
    
    /**
     * Retrofit URL-encodes the url value into the query string, so a full link can be passed as it
     * is.
     */
    @GET("site/infoByUrl")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<ArticleItem> getInfoByUrl(@Query("url") String url);
}
