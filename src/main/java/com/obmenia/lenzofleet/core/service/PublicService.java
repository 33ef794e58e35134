/*
 * Wraps the app's REST API for the rest of the program, turning each call into one or more HTTP
 * requests and the JSON replies into domain objects, PageIterators, booleans or counts. Most
 * methods first call getNetworkConnection, which throws when offline, then build a kevinsawicki
 * HttpRequest, let the shared client configure it, and send it; register instead builds an Apache
 * multipart POST. Paged endpoints either fill one PageIterator from a single page's "results",
 * "count" and "next", or follow "next" and merge every page into one list. Many endpoints report a
 * 403 by posting the integer 9 on the default EventBus instead of throwing. The CSRF token is
 * fetched in the constructor when none is stored, and register reads it back for its header.
 */
package com.obmenia.lenzofleet.core.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.ObmeniaClient;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.CheckinStatus;
import com.obmenia.lenzofleet.core.domain.Country;
import com.obmenia.lenzofleet.core.domain.Form;
import com.obmenia.lenzofleet.core.domain.FormField;
import com.obmenia.lenzofleet.core.domain.History;
import com.obmenia.lenzofleet.core.domain.Location;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.core.domain.ProjectInfo;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.ImageUtils;
import com.obmenia.lenzofleet.util.JsonSingleHelper;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateful service: besides the client inherited from ObmeniaService, it keeps two list fields
 * that some fetches append to, so one instance carries results from earlier calls.
 */
public class PublicService extends ObmeniaService {
	/**
	 * Accumulator for getCountriesAndNationalities; nothing in this class clears it, so each call
	 * appends to what earlier calls gathered and returns this same list object.
	 */
	List<Country> countries = new ArrayList<Country>();
	/**
	 * Accumulator for getHistories, filled across the recursive page walk; like countries it is
	 * never cleared here, so repeated calls on one instance keep growing it.
	 */
	List<History> histories = new ArrayList<History>();

	/**
	 * Runs a blocking token request during construction whenever the stored CSRF token is empty,
	 * so building the service can itself hit the network.
	 */
	public PublicService(ObmeniaClient client) {
		super(client);
		// getCSRFToken skips the connectivity check, so when offline this request fails inside
		// HttpRequest instead of raising the no-internet message.
		if (TextUtils.isEmpty(PreferenceUtils.getCSRFToken()))
			getCSRFToken();
	}

	/**
	 * Reads the whole stream line by line and appends a newline after every line, including the
	 * last, so "a\nb" comes back as "a\nb\n". An IOException while reading is printed and the text
	 * read so far is returned; the stream is always closed in the finally block.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true when a network is connected or connecting, and otherwise throws an Exception
	 * carrying the localized no-internet message. Callers ignore the return value and rely on the
	 * throw to abort before any request is built.
	 */
	private boolean getNetworkConnection() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ObmeniaApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			throw new Exception(ObmeniaApplication.getAppContext().getString(R.string.error_no_internet));
		}
	}

	/**
	 * Asks the server for a token and stores the "csrftoken" value from the JSON body in
	 * preferences. A reply without that key or with an unparsable body stores nothing, and a 403
	 * is reported on the EventBus.
	 */
	private void getCSRFToken() {
		HttpRequest request = HttpRequest.get(getUrl("/m_csrf_token/"));
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject object;
			try {
				object = new JSONObject(request.body());
				if (object.has("csrftoken")) {
					PreferenceUtils.saveCSRFToken(object.optString("csrftoken"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
	}

	/**
	 * Registers a promoter with one multipart POST: an image part named "file" plus one UTF-8 text
	 * part per profile field. Country, city, nationality and job source are serialised with
	 * toJsonString and must be non-null, while social media is sent only when present. The
	 * response body is returned whatever the status code, or null when the response has no entity.
	 */
	public String register(Promoter user) throws Exception {
		getNetworkConnection();
		HttpClient httpclient = new DefaultHttpClient();
		String result = null;
		HttpPost httpPost = new HttpPost(ApiUtils.getUrl("/api/mpromoters/"));
		// Reuses the token stored by getCSRFToken; when the constructor's fetch failed, this sends
		// whatever value PreferenceUtils holds.
		httpPost.addHeader("X-CSRFToken", PreferenceUtils.getCSRFToken());
		httpPost.addHeader("Accept-Charset", "utf-8");
		httpPost.addHeader("Accept-Language", Locale.ENGLISH.toString());
		httpPost.addHeader("Accept-Language", "ar");

		File file = null;
		// Both branches store the same file back, so the part uploaded is whatever getImg_file
		// returns after getResizedImageFile has run.
		if (ImageUtils.getResizedImageFile(user.getImg_file(), 300, 300)) {
			user.setImg_file(user.getImg_file());
		} else {
			user.setImg_file(user.getImg_file());
		}
		file = user.getImg_file();

		FileBody uploadFilePart = new FileBody(file);
		MultipartEntity reqEntity = new MultipartEntity();
		reqEntity.addPart("file", uploadFilePart);

		reqEntity.addPart("date_of_birth", new StringBody(user.getBirth_day(), Charset.forName("UTF-8")));
		reqEntity.addPart("email", new StringBody(user.getEmail(), Charset.forName("UTF-8")));
		reqEntity.addPart("first_name", new StringBody(user.getFirst_name(), Charset.forName("UTF-8")));
		reqEntity.addPart("last_name", new StringBody(user.getLast_name(), Charset.forName("UTF-8")));
		reqEntity.addPart("middle_name", new StringBody(user.getSecond_name(), Charset.forName("UTF-8")));
		reqEntity.addPart("phone", new StringBody(user.getPhone(), Charset.forName("UTF-8")));
		reqEntity.addPart("gender", new StringBody(user.getGender(), Charset.forName("UTF-8")));
		reqEntity.addPart("officialID", new StringBody(user.getOfficial_id(), Charset.forName("UTF-8")));
		reqEntity.addPart("has_car", new StringBody(String.valueOf(user.isHas_car()), Charset.forName("UTF-8")));
		reqEntity.addPart("has_3g", new StringBody(String.valueOf(user.isHas_mobile_data()), Charset.forName("UTF-8")));
		reqEntity.addPart("mobile_type", new StringBody(user.getMobile_type(), Charset.forName("UTF-8")));
		reqEntity.addPart("country", new StringBody(user.getCountry().toJsonString(), Charset.forName("UTF-8")));
		reqEntity.addPart("city", new StringBody(user.getCity().toJsonString(), Charset.forName("UTF-8")));
		reqEntity.addPart("nationality", new StringBody(user.getNationality().toJsonString(), Charset.forName("UTF-8")));
		if (user.getSocialMedia() != null)
			reqEntity.addPart("social_media_used",
					new StringBody(user.getSocialMedia().toJsonString(), Charset.forName("UTF-8")));
		reqEntity.addPart("job_source", new StringBody(user.getJobSource().toJsonString(), Charset.forName("UTF-8")));
		reqEntity.addPart("language", new StringBody(user.getLanguageJSON(), Charset.forName("UTF-8")));

		httpPost.setEntity(reqEntity);

		// Unlike the HttpRequest-based methods, this does not go through client.configureRequest,
		// so only the headers set above are sent.
		HttpResponse response = httpclient.execute(httpPost);
		HttpEntity resEntity = response.getEntity();

		if (resEntity != null) {
			InputStream is = resEntity.getContent();
			result = convertStreamToString(is);
			is.close();

		}
		return result;
	}

	/**
	 * A project_id of -1 queries without a filter; any other value appends it, so 7 yields
	 * ".../is_checkedin/?project=7". Returns null on any non-200 reply and also posts the 403
	 * event when the status is 403.
	 */
	public CheckinStatus isCheckedIn(int project_id) throws Exception {
		getNetworkConnection();
		HttpRequest request = null;
		if (project_id != -1) {
			request = HttpRequest.get(getUrl("/api/monitoring/activities/is_checkedin/?") + "project="
					+ String.valueOf(project_id));
		} else
			request = HttpRequest.get(getUrl("/api/monitoring/activities/is_checkedin/?"));
		client.configureRequest(request);
		if (request.ok()) {
			return new CheckinStatus(new JSONObject(request.body()));
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return null;
	}

	/**
	 * Returns true only on HTTP 200; any other status gives false.
	 */
	public boolean logout() throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl("/logout/"));
		client.configureRequest(request);
		if (request.ok()) {
			return true;
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return false;
	}

	/**
	 * Expects the body to be a top-level JSON array with one Facet object per element. A non-array
	 * body throws JSONException to the caller, and a non-200 reply yields an empty list.
	 */
	public List<Facet> getFacets(String url) throws Exception {
		List<Facet> items = new ArrayList<Facet>();
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl(url));
		client.configureRequest(request);
		if (request.ok()) {
			JSONArray jsonArray = new JSONArray(request.body());
			for (int i = 0; i < jsonArray.length(); i++) {
				items.add(new Facet(jsonArray.getJSONObject(i)));
			}
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return items;
	}

	/**
	 * Collects every page into one list by calling itself with the full "next" link until it is
	 * null per JsonSingleHelper. A JSONException is swallowed, keeping the items parsed so far, so
	 * a malformed page quietly shortens the result.
	 */
	public List<Location> getLocations(String url) throws Exception {
		List<Location> items = new ArrayList<Location>();
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl(url));
		client.configureRequest(request);
		if (request.ok()) {
			try {
				JSONObject object = new JSONObject(request.body());
				if (object.has("results")) {
					JSONArray jsonArray = object.getJSONArray("results");
					for (int i = 0; i < jsonArray.length(); i++) {
						items.add(new Location(jsonArray.getJSONObject(i)));
					}
				}
				if (object.has("next")) {
					if (!JsonSingleHelper.isNull(object.optString("next"))) {
						items.addAll(getLocations(object.optString("next")));
					}
				}
			} catch (JSONException e) {

			}

		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return items;
	}

	/**
	 * Returns null for any non-200 reply, so callers must handle a missing promoter as well as the
	 * exception thrown when offline.
	 */
	public Promoter getPromoter(int id) throws Exception {
		Promoter item = null;
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(ApiUtils.getUrl("/api/promoters/") + String.valueOf(id));
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject jsonObject = new JSONObject(request.body());
			item = new Promoter(jsonObject);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return item;
	}

	/**
	 * The true flag tells Message it is building a single detailed record, while the list parsers
	 * below pass false.
	 */
	public Message getMessage(int id) throws Exception {
		Message item = null;
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(ApiUtils.getUrl("/api/messages/") + String.valueOf(id));
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject jsonObject = new JSONObject(request.body());
			item = new Message(jsonObject, true);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return item;
	}

	/**
	 * Uses url as given, without getUrl, and adds the project and location ids as the query. A 400
	 * becomes an exception with the localized already-submitted text; any other non-200 status
	 * returns null and has no 403 handling.
	 */
	public Form getForm(String url, int project_id, int location_id) throws Exception {
		Form item = null;
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(url + "?project=" + project_id + "&location=" + location_id);
		client.configureRequest(request);
		// The content type is set before ok(), because ok() is what sends the request and headers
		// added after it would have no effect.
		request.contentType("application/json");
		if (request.ok()) {
			JSONObject jsonObject = new JSONObject(request.body());
			item = new Form(jsonObject.optJSONObject("form"));
		} else if (request.code() == 400) {
			throw new Exception(ObmeniaApplication.getAppContext().getString(R.string.error_submitted_form));
		}
		return item;
	}

	/**
	 * Sends a DELETE to "/api/promoters/{promoter_id}/remove_from_project/?project={project_id}"
	 * and treats only 200 as success.
	 */
	public boolean removeFromProject(int promoter_id, int project_id) throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.delete(ApiUtils.getUrl("/api/promoters/") + String.valueOf(promoter_id)
				+ "/remove_from_project/?project=" + String.valueOf(project_id));
		client.configureRequest(request);
		if (request.ok()) {
			return true;
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return false;
	}

	/**
	 * The body is a JSON array holding the id as a string, so promoter 42 sends ["42"]. Only 204
	 * counts as success, and a 403 is not reported on the EventBus.
	 */
	public boolean suspend(int promoter_id) throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.post(ApiUtils.getUrl("/api/users/suspend/"));
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(String.valueOf(promoter_id));
		client.configureRequest(request);
		request.send(jsonArray.toString());
		return request.code() == 204;
	}

	/**
	 * Fills one PageIterator from a single page: "count" becomes the total (0 when absent, via
	 * optInt), items are set only when the page is non-empty, and has_next is true only when
	 * "next" exists and is not null. param is the raw query string appended after "?".
	 */
	public PageIterator<Project> getProjectList(String param) throws Exception {
		getNetworkConnection();
		PageIterator<Project> pageIterator = createPageIterator();
		HttpRequest request = HttpRequest.get(getUrl("/api/projects/") + "?" + param);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<Project> list = new ArrayList<Project>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new Project(jsonArray.getJSONObject(i)));
				}
				// An empty page leaves the iterator's items as createPageIterator made them
				// instead of replacing them with an empty list.
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * Same single-page parse as getProjectList, against the project files endpoint.
	 */
	public PageIterator<UploadFile> getUploadFiles(String param) throws Exception {
		PageIterator<UploadFile> pageIterator = createPageIterator();
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl("/api/project_files/") + "?" + param);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<UploadFile> list = new ArrayList<UploadFile>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new UploadFile(jsonArray.getJSONObject(i)));
				}
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * Here param is a whole path with its query, passed through ApiUtils.getUrl rather than
	 * appended to a fixed endpoint.
	 */
	public PageIterator<Project> getProjectListParticipated(String param) throws Exception {
		getNetworkConnection();
		PageIterator<Project> pageIterator = createPageIterator();
		HttpRequest request = HttpRequest.get(ApiUtils.getUrl(param));
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<Project> list = new ArrayList<Project>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new Project(jsonArray.getJSONObject(i)));
				}
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * param is a path that is resolved first with ApiUtils.getUrl; each result is parsed as a
	 * plain BaseItem.
	 */
	public PageIterator<BaseItem> getBaseItems(String param) throws Exception {
		param = ApiUtils.getUrl(param);
		getNetworkConnection();
		PageIterator<BaseItem> pageIterator = createPageIterator();
		HttpRequest request = HttpRequest.get(param);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<BaseItem> list = new ArrayList<BaseItem>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new BaseItem(jsonArray.getJSONObject(i)));
				}
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * PUTs the JSON object produced by getJsonObjectStatusClosed to "/api/projects/{id}/". Both
	 * 200 and 204 count as success.
	 */
	public boolean projectSignOff(ProjectInfo info) throws Exception {
		getNetworkConnection();
		JSONObject jsonObject = info.getJsonObjectStatusClosed();
		HttpRequest request = HttpRequest.put(getUrl("/api/projects/") + String.valueOf(info.getId()) + "/");
		client.configureRequest(request);
		request.send(jsonObject.toString());
		if (request.ok() || request.code() == 204) {
			return true;
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return false;
	}

	/**
	 * With clearInterval the stored interval is erased and no request is made. Otherwise it
	 * fetches the project and stores its update-location interval only when that value is
	 * positive, so a null or zero interval leaves the previously stored value unchanged.
	 */
	public void startSendingLastLocation(int project_id, boolean clearInterval) throws Exception {
		if (clearInterval) {
			PreferenceUtils.clearCheckInterval();
		} else {
			ProjectInfo info = getProjectInfo(project_id);
			if (info != null && info.getUpdateLocationInterval() != null && info.getUpdateLocationInterval() > 0)
				PreferenceUtils.setCheckInterval(info.getUpdateLocationInterval());
		}
	}

	/**
	 * Costs at least two requests: the project itself, then the current user's locations for it,
	 * which are attached as form_locations before returning. Returns null on a non-200 project
	 * reply.
	 */
	public ProjectInfo getProjectInfo(int id) throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl("/api/projects/") + String.valueOf(id));
		client.configureRequest(request);
		if (request.ok()) {
			ProjectInfo info = new ProjectInfo(new JSONObject(request.body()));
			info.setForm_locations(getLocationByProjectCurrentUser(id));
			return info;
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return null;
	}

	/**
	 * Has no connectivity check of its own and relies on its caller's. Later pages are gathered by
	 * handing the full "next" link to getLocations, which keeps following further links.
	 */
	public List<Location> getLocationByProjectCurrentUser(int projectId) throws Exception {
		List<Location> items = new ArrayList<Location>();
		HttpRequest request = HttpRequest.get(getUrl("/api/locations/get_by_project_and_current_user/?")
				+ "project=" + projectId);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject object = new JSONObject(request.body());
			if (object.has("results")) {
				JSONArray jsonArray = object.getJSONArray("results");
				for (int i = 0; i < jsonArray.length(); i++) {
					items.add(new Location(jsonArray.getJSONObject(i)));
				}
			}
			if (object.has("next")) {
				if (!JsonSingleHelper.isNull(object.optString("next"))) {
					items.addAll(getLocations(object.optString("next")));
				}
			}
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return items;
	}

	/**
	 * param is a query string appended after "?". Each page's results go into the histories field,
	 * and the recursive call's return value is ignored because it adds to that same list, which is
	 * then returned.
	 */
	public List<History> getHistories(String param) throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl("/api/monitoring/promoters/history/?") + param);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject object = new JSONObject(request.body());
			if (object.has("results")) {
				JSONArray jsonArray = object.getJSONArray("results");
				for (int i = 0; i < jsonArray.length(); i++) {
					histories.add(new History(jsonArray.getJSONObject(i)));
				}
			}
			if (object.has("next")) {
				if (!JsonSingleHelper.isNull(object.optString("next"))) {
					// "next" is the whole URL of the following page; its query is this method's param.
					getHistories(Uri.parse(object.optString("next")).getEncodedQuery());
				}
			}
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return histories;
	}

	/**
	 * Sends every message id as a string in one JSON array, so an empty list posts "[]". Only 204
	 * counts as success.
	 */
	public boolean deleteMessages(List<Message> messages) throws Exception {
		getNetworkConnection();
		JSONArray jsonArray = new JSONArray();
		for (Message message : messages) {
			jsonArray.put(String.valueOf(message.getId()));
		}
		HttpRequest request = HttpRequest.post(getUrl("/api/messages/delete/"));
		client.configureRequest(request);
		request.send(jsonArray.toString());
		return request.code() == 204;
	}

	/**
	 * Same bulk-delete pattern as deleteMessages, for project files.
	 */
	public boolean deleteFiles(List<UploadFile> files) throws Exception {
		getNetworkConnection();
		JSONArray jsonArray = new JSONArray();
		for (UploadFile file : files) {
			jsonArray.put(String.valueOf(file.getId()));
		}
		HttpRequest request = HttpRequest.post(getUrl("/api/project_files/delete/"));
		client.configureRequest(request);
		request.send(jsonArray.toString());
		return request.code() == 204;
	}

	/**
	 * Builds one JSON object keyed by each field's slug; a repeated slug overwrites the earlier
	 * entry. Type 5 sends its non-empty option values as an array, type 55 does the same and then
	 * appends its free-text value when set, and every other type sends getValue directly. Returns
	 * true on 200 or 201 and otherwise throws, never returning false.
	 */
	public Boolean submitForm(HashMap<String, FormField> formFields, String url, int project_id, int location_id)
			throws Exception {
		getNetworkConnection();
		JSONObject jsonObject = new JSONObject();
		for (FormField item : formFields.values()) {
			switch (item.getField_type()) {
			case 5:
				JSONArray jsonArray = new JSONArray();
				for (String string : item.getValues().values()) {
					if (!TextUtils.isEmpty(string))
						jsonArray.put(string);
				}
				jsonObject.put(item.getSlug(), jsonArray);
				break;
			// For a type 55 field with values "a", "" and "b" plus text "other", the empty entry
			// is dropped and "other" goes last, giving a, b and other.
			case 55:
				JSONArray jsonArray1 = new JSONArray();
				for (String string : item.getValues().values()) {
					if (!TextUtils.isEmpty(string))
						jsonArray1.put(string);
				}
				if (!TextUtils.isEmpty(item.getValue()))
					jsonArray1.put(item.getValue());
				jsonObject.put(item.getSlug(), jsonArray1);
				break;
			default:
				jsonObject.put(item.getSlug(), item.getValue());
				break;
			}
		}
		HttpRequest request = HttpRequest.post(url + "?project=" + project_id + "&location=" + location_id);
		client.configureRequest(request);
		request.send(jsonObject.toString());
		if (request.ok() || request.created()) {
			return true;
		} else {

			// The error body is parsed as JSON to pick out "message"; a non-JSON error body makes
			// this constructor throw JSONException instead.
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("message")) {
				throw new Exception(pageObject.optString("message"));
			} else
				throw new Exception(request.body());
		}
	}

	/**
	 * Posts {"content": comment, "project": {"id": project_id}}. Success is 200 or 201, a 403
	 * posts the event and returns false, and any other status throws with the response body.
	 */
	public boolean sendComment(int project_id, String comment) throws Exception {
		getNetworkConnection();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("content", comment);
		jsonObject.put("project", new JSONObject().put("id", project_id));
		HttpRequest request = HttpRequest.post(ApiUtils.getUrl("/api/comments/"));
		client.configureRequest(request);
		request.send(jsonObject.toString());
		if (request.ok() || request.created()) {
			return true;
		} else {
			if (request.code() == 403) {
				EventBus.getDefault().post(9);
				return false;
			} else
				throw new Exception(request.body());
		}
	}

	/**
	 * recipient is sent as the ids string exactly as passed, and is_draft is always false. Returns
	 * true on 200 or 201, false after a 403, and throws on any other status.
	 */
	public boolean sendMessage(String title, String body, String ids, boolean is_push, boolean is_email)
			throws Exception {
		JSONObject jsonObject = new JSONObject();
		getNetworkConnection();
		jsonObject.put("subject", title);
		jsonObject.put("content", body);
		jsonObject.put("is_draft", false);
		jsonObject.put("recipient", ids);
		jsonObject.put("is_email_notification", is_email);
		jsonObject.put("is_push_notification", is_push);
		HttpRequest request = HttpRequest.post(getUrl("/api/messages/"));
		client.configureRequest(request);
		request.send(jsonObject.toString());
		if (request.ok() || request.created()) {
			return true;
		} else {
			if (request.code() == 403) {
				EventBus.getDefault().post(9);
			} else
				throw new Exception(request.body());
		}
		return false;
	}

	/**
	 * Registers the stored GCM id with the server under type "A". It does not check connectivity,
	 * and any status other than 200 throws with the response body.
	 */
	public void updateDeviceToken() throws Exception {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("token", PreferenceUtils.getGcmRegId());
		jsonObject.put("type", "A");

		HttpRequest request = HttpRequest.post(getUrl("/update-device/"));
		client.configureRequest(request);
		request.send(jsonObject.toString());
		if (request.ok()) {
		} else {
			throw new Exception(request.body());
		}
		if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
	}

	/**
	 * Builds the check-in body from the CheckIn plus device details read from the package manager
	 * and Build. A project id of zero or less falls back to the stored checked-in project, and
	 * status is sent only when non-empty. A JSONException returns false before any request is
	 * made.
	 */
	public boolean checkIn(CheckIn checkIn, int location_id) throws Exception {
		getNetworkConnection();
		JSONObject jsonObject = new JSONObject();
		PackageInfo pinfo;
		pinfo = ObmeniaApplication.getAppContext().getPackageManager()
				.getPackageInfo(ObmeniaApplication.getAppContext().getPackageName(), 0);
		int versionCode = pinfo.versionCode;
		String versionName = pinfo.versionName;
		String osVersion = android.os.Build.VERSION.RELEASE;
		String device = android.os.Build.MODEL;
		String brand = android.os.Build.BRAND;

		try {
			jsonObject.put(
					"project",
					checkIn.getProject_id() > 0 ? checkIn.getProject_id() : PreferenceUtils.getCheckedInProjectId());
			jsonObject.put("lat", checkIn.getLat());
			jsonObject.put("lon", checkIn.getLon());
			jsonObject.put("location", location_id);
			jsonObject.put("app_version", versionName);
			// Produces text such as "Android: <release>  Device: <brand> - <model>", with two
			// spaces before "Device".
			jsonObject.put("device_software_version", "Android: " + osVersion + "  Device: " + brand + " - " + device);

			if (!TextUtils.isEmpty(checkIn.getStatus()))
				jsonObject.put("status", checkIn.getStatus());
		} catch (JSONException e) {
			return false;
		}

		String url = getUrl("/api/monitoring/activities/");
		HttpRequest request = HttpRequest.post(url + "?location=" + location_id);
		client.configureRequest(request);
		request.send(jsonObject.toString());
		// After a successful check-in with status "CHECKED_IN", it reads back the project id
		// actually sent, including the fallback, and starts location reporting for it, which costs
		// another project fetch.
		if (request.ok() || request.created()) {
			if ("CHECKED_IN".equals(checkIn.getStatus()))
				startSendingLastLocation(jsonObject.optInt("project"), false);
			return true;
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
			return false;
		} else
			throw new Exception(request.body());
	}

	/**
	 * Single-id form of deleteMessages that also accepts 200 and reports a 403 on the EventBus.
	 */
	public boolean deleteMessage(long id) throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.post(getUrl("/api/messages/delete/"));
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(String.valueOf(id));
		client.configureRequest(request);
		request.send(jsonArray.toString());
		if (request.code() == 204 || request.ok()) {
			return true;
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return false;
	}

	/**
	 * The flag picks the like or dislike endpoint; both take a one-element JSON array of the id as
	 * a string, and only 204 counts as success.
	 */
	public boolean likeDislike(long id, boolean like) throws Exception {
		getNetworkConnection();
		HttpRequest request;
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(String.valueOf(id));
		if (like)
			request = HttpRequest.post(getUrl("/api/messages/like/"));
		else {
			request = HttpRequest.post(getUrl("/api/messages/dislike/"));
		}
		client.configureRequest(request);
		request.send(jsonArray.toString());
		return request.code() == 204;
	}

	/**
	 * param is a full path with its query, resolved through ApiUtils.getUrl; results are parsed as
	 * User objects into one page.
	 */
	public PageIterator<User> getComposeUsers(String param) throws Exception {
		getNetworkConnection();
		PageIterator<User> pageIterator = createPageIterator();
		HttpRequest request = HttpRequest.get(ApiUtils.getUrl(param));
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<User> list = new ArrayList<User>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new User(jsonArray.getJSONObject(i)));
				}
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * Pages through the monitoring promoters endpoint, parsing each result as a CheckIn with the
	 * false flag also used by getCheckIns.
	 */
	public PageIterator<CheckIn> getCheckInsPager(String param) throws Exception {
		getNetworkConnection();
		PageIterator<CheckIn> pageIterator = createPageIterator();
		HttpRequest request = HttpRequest.get(getUrl("/api/monitoring/promoters/") + "?" + param);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<CheckIn> list = new ArrayList<CheckIn>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new CheckIn(jsonArray.getJSONObject(i), false));
				}
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * Returns the "inbox" number from the count endpoint, or 0 when the key is absent or the
	 * status is not 200; a 403 is not reported.
	 */
	public int getUnreadMessageCount() throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(ApiUtils.getUrl("/api/messages/count/"));
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject jsonObject = new JSONObject(request.body());
			return jsonObject.optInt("inbox");
		}
		return 0;
	}

	/**
	 * The flag chooses the "inbox/" or "sent/" sub-path, and param is appended as its query.
	 */
	public PageIterator<Message> getMessages(boolean is_inbox, String param) throws Exception {
		getNetworkConnection();

		PageIterator<Message> pageIterator = createPageIterator();
		HttpRequest request;
		if (is_inbox)
			request = HttpRequest.get(getUrl("/api/messages/") + "inbox/?" + param);
		else
			request = HttpRequest.get(getUrl("/api/messages/") + "sent/?" + param);
		client.configureRequest(request);
		if (request.ok()) {
			JSONObject pageObject = new JSONObject(request.body());
			if (pageObject.has("results")) {
				JSONArray jsonArray = pageObject.getJSONArray("results");
				pageIterator.setTotal(pageObject.optInt("count"));
				List<Message> list = new ArrayList<Message>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(new Message(jsonArray.getJSONObject(i), false));
				}
				if (list.size() > 0) {
					pageIterator.setItems(list);
				}
			}
			if (pageObject.has("next")) {
				if (!JsonSingleHelper.isNull(pageObject.optString("next"))) {
					pageIterator.setHas_next(true);
				} else
					pageIterator.setHas_next(false);
			} else
				pageIterator.setHas_next(false);
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return pageIterator;
	}

	/**
	 * Reads only the first page and ignores "next". A malformed body returns null, while a non-200
	 * reply returns an empty list, so callers must handle both.
	 */
	public List<CheckIn> getCheckIns(String param) throws Exception {
		List<CheckIn> ins = new ArrayList<CheckIn>();
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl("/api/monitoring/promoters/") + "?" + param);
		client.configureRequest(request);
		if (request.ok()) {
			try {
				JSONObject object = new JSONObject(request.body());
				if (object.has("results")) {
					JSONArray jsonArray = object.getJSONArray("results");
					for (int i = 0; i < jsonArray.length(); i++) {
						ins.add(new CheckIn(jsonArray.getJSONObject(i), false));
					}
				}

			} catch (JSONException e) {
				return null;
			}

		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return ins;
	}

	/**
	 * Appends each page's results to the countries field and recurses with the full "next" link,
	 * ignoring the recursive return value because it fills the same list. A JSONException is
	 * printed and whatever was gathered is returned.
	 */
	public List<Country> getCountriesAndNationalities(String url) throws Exception {
		getNetworkConnection();
		HttpRequest request = HttpRequest.get(getUrl(url));
		client.configureRequest(request);
		if (request.ok()) {
			try {
				JSONObject object = new JSONObject(request.body());
				if (object.has("results")) {
					JSONArray jsonArray = object.getJSONArray("results");
					for (int i = 0; i < jsonArray.length(); i++) {
						countries.add(new Country(jsonArray.getJSONObject(i)));
					}
				}
				if (object.has("next")) {
					if (!JsonSingleHelper.isNull(object.optString("next"))) {
						getCountriesAndNationalities(object.optString("next"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (request.code() == 403) {
			EventBus.getDefault().post(9);
		}
		return countries;
	}

}
