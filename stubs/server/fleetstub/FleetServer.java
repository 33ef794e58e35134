/*
 * FleetServer: a stand-in for the fleet backend server, used by the tests and by the start command.
 * It serves the calls the app makes, computing every reply from in-memory state seeded from
 * stubs/server/seed.json (read from the working directory); each start() gets fresh state.
 *
 * It is a small HTTP/1.1 server on a plain socket (JDK only): com.sun.net.httpserver answers 400 to
 * request lines holding the raw "^^" and unencoded text the app puts in its query strings.
 *
 * Conventions
 *  - Session: POST /mobile-login/ gives "sessionid"; later calls send it as the "sessionid" header
 *    (X-CSRFToken is accepted but not checked). No or unknown session -> 403. Public (no session):
 *    /m_csrf_token/, /mobile-login/, /forgot-password/, /api/mpromoters/, /api/cities/,
 *    /api/countries/, /api/nationalities/, /media/{key}.
 *  - Paths are matched with duplicate slashes collapsed and a trailing slash added.
 *  - Errors: {"status":"error","message":"text","errors":{"field":["code",…]}} ("errors" only when a
 *    field is at fault; codes: required, invalid, invalid_choice, unique, date, min_length).
 *    400 = rejected request or not allowed, 404 = unknown or not visible, 401 = bad login.
 *  - Times: "yyyy-MM-dd'T'HH:mm:ssZ" in UTC, e.g. "2024-06-10T06:02:00+0000". start_time/end_time:
 *    minutes of the day. Missing text is "".
 *  - Paged lists: {"count":n,"next":"<url of next page>"|null,"results":[…]} for page (from 1) and
 *    per_page (default 20). Facet filters: &code=a^^b (value_id, or value text; "all" = no filter).
 *
 * Shapes
 *  User     {id,name,first_name,last_name,email,role,type,image,is_active,last_login}
 *           role: 1_ADMIN 2_PM 3_COORDINATOR 4_MEMBER 5_CUSTOMER 6_PROMOTER; type: promoter rank (12_SILVER…)
 *  Person   {id,name,image,role}                     (message sender / recipients, project manager)
 *  Ref      {id,name}                                (country, nationality, city, channel; BaseItem)
 *  Promoter {name,image,phone,email,type,officialID,gender,date_of_birth,country:Ref,city:Ref}
 *  Project  {id,name,status,start_date,end_date,start_time,end_time,manager:Person}   status NEW|ACTIVE|CLOSED
 *  ProjectInfo {id,title,status,customer:"name",manager:"name",channel:"name",start_date,end_date,
 *           start_time,end_time,update_location_interval (minutes),cities:["name"],locations:["name"],
 *           coordinators:["name"],supervisors:["name"],project_manager:User,project_coordinators:[User],
 *           assignee:[{assignee_id,location,report_template}]}   (report_template 0 = no form)
 *  Location {id,name,lat,lon}
 *  CheckIn  {id,status,lat,lon,location:id,app_version_dev_info,
 *           assignee:{id,first_name,last_name,type,image_url},project:Project}
 *  History  {status,time}
 *  Facet    {id,facet_code,value,value_id:int|null}
 *  Message  list: {id,subject,slug,sender:Person,is_sent,sent_time,created,is_draft,is_push_notification,
 *           is_email_notification,liked,disliked,read}; single: the same without slug, plus
 *           {liked_count,disliked_count,content,recipient:[Person],modified}
 *  UploadFile {id,caption,time,lat,lon (-1 = none; only the tests read them),file_thumbnail:url|""}
 *  Form     {id,title,header,status,channel_id,fields:{"0":{id,slug,label,field_type,order,required,
 *           help_text,placeholder_text,default_value,choices:["…"]}}}
 *           field_type: 1 text, 2 multi-line, 3 e-mail, 14 url, 5 checkboxes, 55 checkboxes+other,
 *           6 drop-down, 8 radio, 88 radio+other, 10/15 date (yyyy-MM-dd), 13 number, 111 date-time, 999 section
 *
 * Endpoints (JSON bodies unless said)
 *  GET  /m_csrf_token/                      {"csrftoken"}
 *  POST /mobile-login/ {username,pass}      200 {"sessionid","csrftoken"} | 401 error
 *  GET  /api/users/me/                      User
 *  GET  /logout/                            {"status":"ok"} (ends the session)
 *  POST /forgot-password/ {email}           {"status":"ok"} | {"status":"fail","message"}
 *  POST /change-password/ {current_password,new_password}   {"status":"ok"} | 400 error
 *  POST /api/mpromoters/ multipart          201 Promoter (new applicant, type 9_NEW_APPLICANT, inactive) | 400 error
 *  GET  /api/countries/ /api/nationalities/ /api/cities/ /api/channels/  paged Ref (cities, channels: &project=)
 *  GET  /api/projects/                      paged Project; facets customers,cities,channels,status,locations,manager;
 *                                           sort_by=status|manager|customers
 *  GET  /api/projects/by_assignee/?assignee=   paged Project
 *  GET  /api/projects/{id}                  ProjectInfo;  PUT /api/projects/{id}/ {status} (default CLOSED) -> ProjectInfo
 *  GET  /api/locations/?id=&project=&city=&channel=   paged Location
 *  GET  /api/locations/get_by_project_and_current_user/?project=   paged Location (the user's assigned ones)
 *  GET  /api/users/ (facets role,is_active; search)  /api/customers/ (industry,city,country)
 *       /api/promoters/ (gender,has_car,city,nationality,type)  /api/promoters/by_project/?project=
 *       /api/promoters/by_project_and_location/?project=&location=    paged User
 *  GET  /api/promoters/{id}                 Promoter
 *  DELETE /api/promoters//{id}/remove_from_project/?project=   {"status":"ok"}
 *  POST /api/users/suspend/ ["id",…]        204 (users made inactive, sessions ended)
 *  GET  /facets/{projects|activities|users|customers|promoters}/facts/[?filters]   [Facet]
 *       activities codes: project,status,location,city,channel
 *  POST /api/comments/ {content,project:{id}}   201 {"status":"ok"}
 *  POST /api/monitoring/activities/?location= {project,lat,lon,location,status?,app_version,device_software_version}
 *       201 CheckIn. status CHECKED_IN|CHECKED_OUT|OK (none = OK); stored as *_WRONG_LOCATION / OUT_OF_REACH
 *       when farther than the location's radius. 400 when not assigned, already/not checked in, or
 *       (CHECKED_IN only) the project is not ACTIVE.
 *  GET  /api/monitoring/activities/is_checkedin/[?project=]   {status|null,location,location_name,time,
 *       project:{id,title}} ("project" absent when there is no record)
 *  GET  /api/monitoring/promoters/          paged CheckIn (latest per promoter and project); filters above
 *       plus assignee; search; sort_by=Project|status; lat&lon = nearest first; else newest first
 *  GET  /api/monitoring/promoters/history/?assignee=&project=&date=yyyy-MM-dd&z=minutes   paged History
 *  GET  /forms/{id}/?project=&location=     {"form":Form} | 400 once submitted by this user there
 *  POST /forms/{id}/?project=&location= {slug:value|[values]}   201 {"status":"ok"} | 400 error
 *  POST /upload multipart f,t?,project,caption,lat?,lon?   201 UploadFile | 400 error
 *  GET  /api/project_files/?project=&is_image=1|0   paged UploadFile (newest first); GET /media/{key} = bytes
 *  POST /api/project_files/delete/ ["id",…]  204
 *  POST /api/messages/ {subject,content,recipient:"4,9",is_draft,is_push_notification,is_email_notification}  201 Message(single)
 *  GET  /api/messages/inbox/  /api/messages/sent/   paged Message(list), newest first
 *  GET  /api/messages/{id}                  Message(single); marks it read for a recipient
 *  POST /api/messages/like/ | /dislike/ ["id"]  204 (toggles; one clears the other)
 *  POST /api/messages/delete/ ["id",…]      204
 *  GET  /api/messages/count/                {"inbox":unread}
 *  POST /update-device/ {token}             {"status":"ok"}
 */
package fleetstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FleetServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fleet-stub");
        t.setDaemon(true);
        return t;
    });
    private final Store store = Store.load();
    private final Api api = new Api(store);
    private final Thread acceptor;

    private FleetServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::acceptLoop, "fleet-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server with fresh state on 127.0.0.1; port 0 picks a free port. */
    public static FleetServer start(int port) {
        try {
            return new FleetServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + socket.getLocalPort(); }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
        server.acceptor.join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private void serve(Socket s) {
        try (Socket sock = s; InputStream in = new BufferedInputStream(sock.getInputStream()); OutputStream out = sock.getOutputStream()) {
            String line = readLine(in);
            int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(' ');
            if (sp1 < 0 || sp2 <= sp1) return;
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.putIfAbsent(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            Api.Req r = new Api.Req();
            String target = line.substring(sp1 + 1, sp2);
            int qm = target.indexOf('?');
            r.method = line.substring(0, sp1).toUpperCase();
            r.path = ((qm < 0 ? target : target.substring(0, qm)) + "/").replaceAll("/+", "/");
            r.rawQuery = qm < 0 ? null : target.substring(qm + 1);
            r.q = query(r.rawQuery);
            r.body = readBody(in, headers);
            r.contentType = headers.get("Content-Type");
            r.session = headers.get("sessionid");
            r.base = headers.containsKey("Host") ? "http://" + headers.get("Host") : url();
            Api.Res res = answer(r);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + res.code + " " + (res.code < 300 ? "OK" : "Error") + "\r\n");
            head.append("Content-Type: ").append(res.type).append("\r\nConnection: close\r\n");
            if (res.code != 204) head.append("Content-Length: ").append(res.body.length).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            if (res.code != 204) out.write(res.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent garbage: nothing to answer
        }
    }

    private Api.Res answer(Api.Req r) {
        try {
            synchronized (store) {
                return api.handle(r);
            }
        } catch (Api.Fail f) {
            return Api.json(f.code, f.body);
        } catch (RuntimeException e) {
            return Api.json(500, Store.obj("status", "error", "message", "Server error: " + e));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Reads the Content-Length bytes of the body (the app's clients always send one). */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String len = headers.get("Content-Length");
        byte[] body = new byte[len == null ? 0 : Integer.parseInt(len.trim())];
        new DataInputStream(in).readFully(body);
        return body;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String t : raw.split("&")) {
            if (t.isEmpty()) continue;
            int eq = t.indexOf('=');
            q.put(decode(eq < 0 ? t : t.substring(0, eq)), eq < 0 ? "" : decode(t.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
