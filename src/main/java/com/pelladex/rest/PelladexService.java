/*
 * Declares the server's REST endpoints for Retrofit. Each method returns a Call that does nothing
 * until it is executed or enqueued, and its failed responses are turned into response codes by the
 * matching PelladexErrorParser method. Most calls send the login token in the auth header.
 * Version, auth resources, login, password reset and the token-addressed download and upload calls
 * send none. Uploads need three calls in order: createFileUpload yields a token, uploadFileChunk
 * sends bytes under it, and completeFileUpload finishes it and returns the node. Downloads
 * likewise first get a DownloadToken, then fetch the bytes with downloadFile.
 */
package com.pelladex.rest;

import com.pelladex.rest.model.AuthResources;
import com.pelladex.rest.model.AuthToken;
import com.pelladex.rest.model.ChangePasswordRequest;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CopyNodesRequest;
import com.pelladex.rest.model.CreateDownloadShareRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.CreateFolderRequest;
import com.pelladex.rest.model.CreateRoomRequest;
import com.pelladex.rest.model.DeleteNodeRequest;
import com.pelladex.rest.model.DownloadShare;
import com.pelladex.rest.model.DownloadToken;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.FileUpload;
import com.pelladex.rest.model.LoginRequest;
import com.pelladex.rest.model.MissingFileKeys;
import com.pelladex.rest.model.MoveNodesRequest;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.model.OAuthToken;
import com.pelladex.rest.model.ResetPasswordRequest;
import com.pelladex.rest.model.SetFileKeysRequest;
import com.pelladex.rest.model.SoftwareVersionData;
import com.pelladex.rest.model.SystemConfigList;
import com.pelladex.rest.model.UpdateFileRequest;
import com.pelladex.rest.model.UpdateFolderRequest;
import com.pelladex.rest.model.UpdateRoomRequest;
import com.pelladex.rest.model.UpdateUserAccountRequest;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.model.UserKeyPairContainer;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * The server's REST API. Paths are relative to the server URL. Calls that need a login take the
 * token in the {@link #AUTH_HEADER} header, either bare or with a "Bearer " prefix.
 */
public interface PelladexService {

    /**
     * Retrofit adds this header for every parameter annotated with it; a null argument leaves the
     * header out.
     */
    String AUTH_HEADER = "X-Auth-Token";

    // --- server ---

    @GET("api/v4/version")
    Call<SoftwareVersionData> getVersion();

    /**
     * No auth header, so this works before any login.
     */
    @GET("api/v4/auth/resources")
    Call<AuthResources> getAuthResources();

    /**
     * Needs a login token; failures go through the standard error rules.
     */
    @GET("api/v4/config/system")
    Call<SystemConfigList> getSystemConfig(@Header(AUTH_HEADER) String authToken);

    // --- authentication ---

    @POST("api/v4/auth/login")
    Call<AuthToken> login(@Body LoginRequest body);

    /**
     * Form-encoded unlike the JSON bodies elsewhere, and outside api/v4. basicAuth is the whole
     * Authorization value; grant_type and code go in as form fields. Errors go through
     * OAuthErrorParser.parseOAuthCompleteError.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<OAuthToken> getOAuthToken(@Header("Authorization") String basicAuth,
                                   @Field("grant_type") String grantType,
                                   @Field("code") String code);

    /**
     * Void body: only the status counts, and a 2xx means the server still accepts the token, which
     * the auth check test relies on.
     */
    @GET("api/v4/user/ping")
    Call<Void> checkLogin(@Header(AUTH_HEADER) String authToken);

    /**
     * Ends the session of the token in the header.
     */
    @POST("api/v4/user/logout")
    Call<Void> logout(@Header(AUTH_HEADER) String authToken);

    // --- user account ---

    @GET("api/v4/user/account")
    Call<UserAccount> getUserAccount(@Header(AUTH_HEADER) String authToken);

    /**
     * Returns the account as stored after the change.
     */
    @PUT("api/v4/user/account")
    Call<UserAccount> updateUserAccount(@Header(AUTH_HEADER) String authToken,
                                        @Body UpdateUserAccountRequest body);

    /**
     * A body errorCode such as ERROR_PASSWORD_WRONG yields its own code before the status is
     * looked at.
     */
    @PUT("api/v4/user/account/password")
    Call<Void> changePassword(@Header(AUTH_HEADER) String authToken,
                              @Body ChangePasswordRequest body);

    /**
     * Sent without a token, since the user is not logged in here.
     */
    @POST("api/v4/user/account/password/reset")
    Call<Void> resetPassword(@Body ResetPasswordRequest body);

    /**
     * A 404 here means no key pair exists; parseUserKeyPairQueryError maps it to
     * CRYPTO_USER_KEY_PAIR_MISSING.
     */
    @GET("api/v4/user/account/keypair")
    Call<UserKeyPairContainer> getUserKeyPair(@Header(AUTH_HEADER) String authToken);

    /**
     * A 409 here maps to CRYPTO_USER_KEY_PAIR_EXISTS in parseSetUserKeyPairError.
     */
    @POST("api/v4/user/account/keypair")
    Call<Void> setUserKeyPair(@Header(AUTH_HEADER) String authToken,
                              @Body UserKeyPairContainer body);

    // --- nodes ---

    @GET("api/v4/nodes/{node_id}")
    Call<Node> getNode(@Header(AUTH_HEADER) String authToken, @Path("node_id") long nodeId);

    /** The filter is passed already URL-encoded. Parent id 0 lists the top level. */
    @GET("api/v4/nodes")
    Call<NodeList> getNodes(@Header(AUTH_HEADER) String authToken,
                            @Query("parent_id") long parentId,
                            @Query("depth_level") int depthLevel,
                            @Query(value = "filter", encoded = true) String filter,
                            @Query("offset") int offset,
                            @Query("limit") int limit);

    /**
     * Returns the new room; a 409 becomes NODE_ALREADY_EXISTS.
     */
    @POST("api/v4/nodes/rooms")
    Call<Node> createRoom(@Header(AUTH_HEADER) String authToken, @Body CreateRoomRequest body);

    /**
     * The room id goes in the path, the changes in the body.
     */
    @PUT("api/v4/nodes/rooms/{room_id}")
    Call<Node> updateRoom(@Header(AUTH_HEADER) String authToken, @Path("room_id") long roomId,
                          @Body UpdateRoomRequest body);

    /**
     * Returns the created folder; errors use the node change rules.
     */
    @POST("api/v4/nodes/folders")
    Call<Node> createFolder(@Header(AUTH_HEADER) String authToken, @Body CreateFolderRequest body);

    /**
     * The folder id goes in the path, the changes in the body.
     */
    @PUT("api/v4/nodes/folders/{folder_id}")
    Call<Node> updateFolder(@Header(AUTH_HEADER) String authToken, @Path("folder_id") long folderId,
                            @Body UpdateFolderRequest body);

    /**
     * The file id goes in the path, the changes in the body.
     */
    @PUT("api/v4/nodes/files/{file_id}")
    Call<Node> updateFile(@Header(AUTH_HEADER) String authToken, @Path("file_id") long fileId,
                          @Body UpdateFileRequest body);

    /**
     * The target node id goes in the path, the nodes to copy in the body.
     */
    @POST("api/v4/nodes/{node_id}/copy_to")
    Call<Node> copyNodes(@Header(AUTH_HEADER) String authToken, @Path("node_id") long targetNodeId,
                         @Body CopyNodesRequest body);

    /**
     * Same shape as copyNodes, with errors from parseNodeMoveError.
     */
    @POST("api/v4/nodes/{node_id}/move_to")
    Call<Node> moveNodes(@Header(AUTH_HEADER) String authToken, @Path("node_id") long targetNodeId,
                         @Body MoveNodesRequest body);

    /**
     * Retrofit's DELETE annotation cannot carry a body, so the generic HTTP annotation with
     * hasBody sends the JSON list of nodes.
     */
    @HTTP(method = "DELETE", path = "api/v4/nodes", hasBody = true)
    Call<Void> deleteNodes(@Header(AUTH_HEADER) String authToken, @Body DeleteNodeRequest body);

    // --- shares ---

    @POST("api/v4/shares/downloads")
    Call<DownloadShare> createDownloadShare(@Header(AUTH_HEADER) String authToken,
                                            @Body CreateDownloadShareRequest body);

    // --- downloads ---

    @POST("api/v4/nodes/files/{file_id}/downloads")
    Call<DownloadToken> getDownloadToken(@Header(AUTH_HEADER) String authToken,
                                         @Path("file_id") long fileId);

    /** The token is the credential: no auth header (PlayerService streams this URL too). */
    @Streaming
    @GET("api/v4/downloads/{token}")
    Call<ResponseBody> downloadFile(@Path("token") String downloadToken);

    // --- uploads ---

    @POST("api/v4/nodes/files/uploads")
    Call<FileUpload> createFileUpload(@Header(AUTH_HEADER) String authToken,
                                      @Body CreateFileUploadRequest body);

    /**
     * Sends the next bytes of an upload. With a "bytes first-last/*" Content-Range the bytes are
     * written at first; without one they are appended.
     */
    @POST("api/v4/uploads/{token}")
    Call<Void> uploadFileChunk(@Path("token") String uploadToken,
                               @Header("Content-Range") String contentRange,
                               @Body RequestBody chunk);

    /**
     * Uses the same token path as uploadFileChunk but with PUT; it must come after the last chunk
     * and returns the finished node.
     */
    @PUT("api/v4/uploads/{token}")
    Call<Node> completeFileUpload(@Path("token") String uploadToken,
                                  @Body CompleteFileUploadRequest body);

    // --- file keys ---

    @GET("api/v4/nodes/files/{file_id}/user_file_key")
    Call<FileKeyContainer> getFileKey(@Header(AUTH_HEADER) String authToken,
                                      @Path("file_id") long fileId);

    /**
     * The file_id query narrows the result to one file.
     */
    @GET("api/v4/nodes/missingFileKeys")
    Call<MissingFileKeys> getMissingFileKeys(@Header(AUTH_HEADER) String authToken,
                                             @Query("file_id") long fileId);

    /**
     * Needs a token; errors follow the file key query rules.
     */
    @POST("api/v4/nodes/files/keys")
    Call<Void> setFileKeys(@Header(AUTH_HEADER) String authToken, @Body SetFileKeysRequest body);
}
