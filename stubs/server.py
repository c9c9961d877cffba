#!/usr/bin/env python3
"""Small stand-in for the app's project server, for local runs and tests.

Usage: python3 stubs/server.py PORT [DATA_JSON]   (PORT 0 picks a free port; the address is printed
as one line "listening on http://127.0.0.1:PORT"). Standard library only, binds 127.0.0.1 only.
Serves the endpoints of the app's MobileApi.kt with the JSON keys of its *JsonAdapter.kt files, on
in-memory state loaded from data.json at start (nothing is written back). STUB_VERBOSE=1 logs requests.

Status codes follow what the app's repository code can show to the ranger:
  * login failures and refusals on the JSON endpoints (project not allowed, refused push items) are
    HTTP 200 with {"ok": false, "error"/"errors"}: the app reads these from the body, while a
    non-2xx answer reaches it only as "HTTP nnn";
  * missing/unknown token: 401; malformed request (bad JSON, missing/invalid parameter): 400;
  * uploads: 400 empty/non-image/unparsable file, 403 station of a project the user lacks, 404
    unknown station (the app's photo upload reads the error text from a 4xx body).
Photo URLs are absolute (built from the Host header) because the app stores sync/pull URLs as they
come; photos are served by GET /media/photos/<id>.<ext> without a token (image loaders send none).
"""
import email.message, json, os, re, secrets, struct, sys, threading, traceback, zlib
import xml.etree.ElementTree as ET
from datetime import date, datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK, STATE, MAX_BODY = threading.Lock(), None, 64 * 1024 * 1024
MAGIC = [(b"\xff\xd8\xff", "image/jpeg"), (b"\x89PNG\r\n\x1a\n", "image/png"), (b"GIF87a", "image/gif"),
         (b"GIF89a", "image/gif")]
EXT = {"image/jpeg": "jpg", "image/png": "png", "image/gif": "gif", "image/webp": "webp"}
DEFAULT_COLOR = {"map_color": "teal", "map_color_hex": "#00897b", "map_color_name": "Tirkizna"}

class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message

def tiny_png():  # a valid 1x1 PNG for the seed photos, so data.json stays plain text
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00\x2e\x7d\x32")) + chunk(b"IEND", b""))

def image_type(data):
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "image/webp"
    return next((mime for magic, mime in MAGIC if data.startswith(magic)), None)

def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def next_id(rows):
    return max((r["id"] for r in rows), default=0) + 1

def is_date(v):
    try:
        return isinstance(v, str) and len(v) == 10 and bool(date.fromisoformat(v))
    except ValueError:
        return False

def as_int(v, what):
    if isinstance(v, bool) or not re.fullmatch(r"-?\d+", str(v).strip()) or not isinstance(v, (int, str)):
        raise Fail(400, f"Neispravan parametar {what}: {v!r}.")
    return int(v)

class State:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            d = json.load(f)
        png = tiny_png()
        self.users = {u["username"]: u for u in d["users"]}
        self.projects = {p["id"]: p for p in d["projects"]}
        self.stations = {s["id"]: s for s in d["stations"]}
        self.photos = {p["id"]: dict(p, data=png, mime="image/png") for p in d["photos"]}
        self.tracks = {t["station_id"]: t for t in d["tracks"]}  # one (primary) track per station
        self.visits = {v["id"]: v for v in d["visits"]}
        self.releases, self.tokens = d["releases"], {}

# ---- DTOs: keys as in the app's *JsonAdapter.kt; its non-null fields are never sent as null ----

def photo_dto(p, base):
    url = f"{base}/media/photos/{p['id']}.{EXT[p['mime']]}"
    return {"id": p["id"], "caption": p.get("caption") or "", "taken_at": p.get("taken_at"),
            "url": url, "original_url": url}

def track_dto(t):
    return {"id": t["id"], "name": t.get("name") or "", "notes": t.get("notes") or "",
            "is_primary": bool(t.get("is_primary", True)), "point_count": len(t["points"]), "points": t["points"]}

def visit_end(v):  # "2024-07-15" + "08:30" -> "2024-07-15T08:30:00", as the app builds it locally
    t = v.get("visit_time")
    return v["visit_date"] + (f"T{t}:00" if t and len(t) == 5 else f"T{t}" if t else "")

def visit_dto(v):
    return {"id": v["id"], "notes": v.get("notes") or "", "owner": v.get("owner") or "",
            "interval_end": visit_end(v), "uploaded_at": v.get("uploaded_at")}

def station_base(st):
    d = {k: st.get(k) for k in ("id", "code", "latitude", "longitude", "last_visit_date")}
    d.update({k: st.get(k) or "" for k in ("name", "notes", "map_color", "map_color_hex", "map_color_name")})
    d["is_active"] = bool(st.get("is_active", True))
    return d

def station_photos(sid):
    return sorted((p for p in STATE.photos.values() if p["station_id"] == sid), key=lambda p: p["id"])

def station_item(st):
    return dict(station_base(st), has_track=st["id"] in STATE.tracks, photo_count=len(station_photos(st["id"])))

def station_pack(st, base, n_visits):
    t = STATE.tracks.get(st["id"])
    vs = sorted((v for v in STATE.visits.values() if v["station_id"] == st["id"]),
                key=lambda v: (visit_end(v), v["id"]), reverse=True)
    return dict(station_base(st), photos=[photo_dto(p, base) for p in station_photos(st["id"])],
                track=track_dto(t) if t else None, recent_visits=[visit_dto(v) for v in vs[:max(n_visits, 0)]])

# ---- helpers ----

def project_for(user, pid, status=200):
    if pid not in STATE.projects or pid not in user["projects"]:
        raise Fail(status, f"Nemate pristup projektu {pid}.")

def upload_station(user, sid, fields):
    st = STATE.stations.get(sid)
    if st is None:
        raise Fail(404, f"Nepoznata lokacija {sid}.")
    project_for(user, st["project_id"], status=403)
    pid = fields.get("project_id", "").strip()
    if pid and pid != str(st["project_id"]):
        raise Fail(400, f"Lokacija {sid} nije u projektu {pid}.")
    return st

def multipart(ctype, body):
    m = email.message.Message()
    m["content-type"] = ctype or ""
    boundary = m.get_param("boundary")
    if m.get_content_type() != "multipart/form-data" or not boundary:
        raise Fail(400, "Očekujem multipart/form-data.")
    fields, files = {}, {}
    for part in body.split(b"--" + boundary.encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        h = email.message_from_bytes(head + b"\r\n\r\n")
        name, filename = (h.get_param(k, header="content-disposition") for k in ("name", "filename"))
        if filename is not None:
            files[name] = (filename, data)
        elif name:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files

def parse_track(data):
    """GPX trkpt, or GeoJSON (Multi)LineString / Feature / FeatureCollection -> points."""
    pts = []
    def add(lon, lat, ele=None, time=None):
        lon, lat = float(lon), float(lat)
        if not (-90 <= lat <= 90 and -180 <= lon <= 180):
            raise ValueError("coordinate out of range")
        pts.append(dict({"lon": lon, "lat": lat}, **({"ele": float(ele)} if ele not in (None, "") else {}),
                        **({"time": time} if time else {})))
    def geom(g):
        kind = g.get("type")
        for sub in g["features"] if kind == "FeatureCollection" else g["geometries"] if kind == "GeometryCollection" \
                else [g.get("geometry") or {}] if kind == "Feature" else []:
            geom(sub)
        lines = [g["coordinates"]] if kind == "LineString" else g["coordinates"] if kind == "MultiLineString" else []
        for c in (c for line in lines for c in line):
            add(c[0], c[1], c[2] if len(c) > 2 else None)
    local = lambda tag: tag.rsplit("}", 1)[-1]
    text = data.decode("utf-8-sig", "replace").strip()
    try:
        if text.startswith("<"):
            for el in (e for e in ET.fromstring(text).iter() if local(e.tag) == "trkpt"):
                kids = {local(c.tag): (c.text or "").strip() for c in el}
                add(el.get("lon"), el.get("lat"), kids.get("ele"), kids.get("time"))
        else:
            geom(json.loads(text))
    except (ET.ParseError, ValueError, TypeError, KeyError, IndexError, AttributeError):
        pts = []
    if len(pts) < 2:
        raise Fail(400, "Ne mogu pročitati track: očekujem GPX (trkpt) ili GeoJSON liniju s barem 2 točke.")
    return pts

STATION_FIELDS = {"code": str, "name": str, "notes": str, "latitude": float, "longitude": float,
                  "last_visit_date": date, "altitude": int}

def station_fields(s, label):
    """The non-null fields of a pushed station, type-checked: (dict, None) or (None, error)."""
    out = {}
    for k, kind in STATION_FIELDS.items():
        v = s.get(k)
        if v is None:
            continue
        if not (is_date(v) if kind is date else isinstance(v, str) if kind is str
                else isinstance(v, (int, float)) and not isinstance(v, bool)):
            return None, f"{label}: neispravno polje {k}: {v!r}."
        out[k] = round(v) if kind is int else float(v) if kind is float else v if k == "notes" else v.strip()
    if not (-90 <= out.get("latitude", 0) <= 90 and -180 <= out.get("longitude", 0) <= 180):
        return None, f"{label}: koordinate izvan raspona."
    return out, None

def unique_code(pid, code, skip=None):
    taken = {s["code"] for s in STATE.stations.values() if s["project_id"] == pid and s["id"] != skip}
    cand, n = code, 2
    while cand in taken:
        cand, n = f"{code}-{n}", n + 1
    return cand

# ---- endpoints: fn(handler, user, body, query, *path_args) -> (status, dict | (bytes, mime)) ----

def login(h, user, body, q):
    name, pw = body.get("username"), body.get("password")
    u = STATE.users.get(name) if isinstance(name, str) else None
    if u is None or not isinstance(pw, str) or not secrets.compare_digest(pw, u["password"]):
        return 200, {"ok": False, "error": "Pogrešno korisničko ime ili lozinka."}
    token = secrets.token_hex(20)
    STATE.tokens[token] = u["username"]
    return 200, {"ok": True, "token": token, "projects": projects(h, u, body, q)[1]["projects"]}

def logout(h, user, body, q):
    STATE.tokens.pop(h.token, None)
    return 200, {"ok": True}

def projects(h, user, body, q):
    return 200, {"ok": True, "projects": [{"id": p, "name": STATE.projects[p]["name"]}
                                          for p in user["projects"] if p in STATE.projects]}

def stations(h, user, body, q):
    pid = as_int(q.get("project_id", [None])[0], "project_id")
    project_for(user, pid)
    rows = sorted((s for s in STATE.stations.values() if s["project_id"] == pid), key=lambda s: s["code"])
    return 200, {"ok": True, "project_id": pid, "stations": [station_item(s) for s in rows]}

def app_update(h, user, body, q):
    current = as_int(q.get("version_code", [None])[0], "version_code")
    latest = max(STATE.releases, key=lambda r: r["version_code"], default=None)
    if latest is not None and latest["download_url"].startswith("/"):
        latest = dict(latest, download_url=h.base + latest["download_url"])
    return 200, {"ok": True, "update_available": bool(latest and latest["version_code"] > current), "latest": latest}

def sync_pull(h, user, body, q):
    pid, n = as_int(body.get("project_id"), "project_id"), as_int(body.get("recent_visits", 3), "recent_visits")
    if not isinstance(body.get("station_ids"), list):
        raise Fail(400, "Nedostaje station_ids.")
    want = dict.fromkeys(as_int(i, "station_ids") for i in body["station_ids"])
    project_for(user, pid)
    return 200, {"ok": True, "stations": [station_pack(STATE.stations[i], h.base, n) for i in want
                                          if i in STATE.stations and STATE.stations[i]["project_id"] == pid]}

def push_station(user, pid, s, i, created):
    """Creates (client_id, no id) or updates (id) one station; returns an error text or None."""
    label = f"Lokacija {s.get('id') or s.get('client_id') or '#%d' % i}" if isinstance(s, dict) else f"Lokacija #{i}"
    fields, err = station_fields(s, label) if isinstance(s, dict) else (None, f"{label}: neispravan zapis.")
    if err:
        return err
    if s.get("id") is None:
        cid = s["client_id"].strip() if isinstance(s.get("client_id"), str) else ""
        if not cid:
            return f"{label}: nedostaje id ili client_id."
        st = next((x for x in STATE.stations.values() if x["project_id"] == pid and x.get("client_id") == cid), None)
        if st is None:  # a retried push of a known client_id maps to the station made the first time
            name = fields.get("name") or fields.get("code")
            if not name or "latitude" not in fields or "longitude" not in fields:
                return f"{label}: potrebni su ime i koordinate."
            st = dict(DEFAULT_COLOR, id=next_id(STATE.stations.values()), project_id=pid, client_id=cid, notes="",
                      altitude=None, last_visit_date=None, is_active=True, created_by=user["username"])
            st.update(fields, name=name, code=unique_code(pid, fields.get("code") or name))
            STATE.stations[st["id"]] = st
        created.append({"id": st["id"], "client_id": cid, "trap_station_id": st["id"], "code": st["code"]})
        return None
    st = STATE.stations.get(s["id"]) if isinstance(s["id"], int) else None
    if st is None or st["project_id"] != pid:
        return f"{label}: " + ("nepoznata lokacija." if st is None else f"nije u projektu {pid}.")
    if "code" in fields:
        fields["code"] = unique_code(pid, fields["code"], skip=st["id"])
    st.update(fields)

def push_visit(user, pid, v, i, created):
    v = v if isinstance(v, dict) else {}
    sid, cid, t, notes = v.get("trap_station_id"), v.get("client_id"), v.get("visit_time"), v.get("notes", "")
    label = f"Obilazak {cid or '#%d' % i}"
    st = STATE.stations.get(sid) if isinstance(sid, int) and not isinstance(sid, bool) else None
    if st is None or st["project_id"] != pid:
        return f"{label}: lokacija {sid} " + ("je nepoznata." if st is None else f"nije u projektu {pid}.")
    if not is_date(v.get("visit_date")):
        return f"{label}: neispravan datum {v.get('visit_date')!r}."
    if t is not None and not (isinstance(t, str) and re.fullmatch(r"([01]\d|2[0-3]):[0-5]\d(:[0-5]\d)?", t)):
        return f"{label}: neispravno vrijeme {t!r}."
    if not isinstance(notes, str):
        return f"{label}: neispravne napomene."
    old = next((x for x in STATE.visits.values() if cid and x.get("client_id") == cid), None)
    if old is None:  # a retried push of a known client_id is not stored twice
        old = {"id": next_id(STATE.visits.values()), "station_id": sid, "client_id": cid, "visit_date": v["visit_date"],
               "visit_time": t or None, "notes": notes, "owner": user.get("full_name") or user["username"],
               "uploaded_at": now_iso()}
        STATE.visits[old["id"]] = old
        st["last_visit_date"] = max(st.get("last_visit_date") or "", old["visit_date"])
    created.append({"id": old["id"], "client_id": cid, "trap_station_id": old["station_id"],
                    "code": STATE.stations[old["station_id"]]["code"]})

def sync_push(h, user, body, q):
    pid, errors, created_st, created_v = as_int(body.get("project_id"), "project_id"), [], [], []
    try:
        project_for(user, pid)
        for i, s in enumerate(body.get("stations") or [], 1):
            errors.append(push_station(user, pid, s, i, created_st))
        for i, v in enumerate(body.get("visits") or [], 1):
            errors.append(push_visit(user, pid, v, i, created_v))
    except Fail as e:
        errors.append(e.message)
    errors = [e for e in errors if e]
    return 200, {"ok": not errors, "errors": errors, "created_stations": created_st,
                 "created_visits": created_v, "error": "\n".join(errors) or None}

def upload_photo(h, user, body, q, sid):
    fields, files = multipart(h.headers.get("Content-Type"), body)
    st = upload_station(user, sid, fields)
    data = files.get("photo", (None, None))[1]
    if data is None or not data:
        raise Fail(400, "Nedostaje datoteka 'photo'." if data is None else "Prazna slika.")
    mime = image_type(data)
    if mime is None:
        raise Fail(400, "Datoteka nije slika (podržano: JPEG, PNG, GIF, WebP).")
    p = {"id": next_id(STATE.photos.values()), "station_id": st["id"], "caption": fields.get("caption", ""),
         "taken_at": now_iso(), "data": data, "mime": mime, "owner": user["username"]}
    STATE.photos[p["id"]] = p
    return 200, {"ok": True, "photo": photo_dto(p, h.base)}

def upload_track(h, user, body, q, sid):
    fields, files = multipart(h.headers.get("Content-Type"), body)
    st = upload_station(user, sid, fields)
    if "track" not in files:
        raise Fail(400, "Nedostaje datoteka 'track'.")
    filename, data = files["track"]
    t = {"id": max((x["id"] for x in STATE.tracks.values()), default=0) + 1, "station_id": st["id"], "notes": "",
         "name": fields.get("name", "").strip() or os.path.splitext(filename or "")[0] or "Track",
         "is_primary": fields.get("is_primary", "1").strip().lower() in ("1", "true", "yes", "on"),
         "points": parse_track(data)}
    STATE.tracks[st["id"]] = t
    return 200, {"ok": True, "track": track_dto(t)}

def media(h, user, body, q, pid, ext):
    p = STATE.photos.get(pid)
    if p is None or EXT[p["mime"]] != ext:
        raise Fail(404, "Nema takve slike.")
    return 200, (p["data"], p["mime"])

ROUTES = [  # method, path, handler, needs a token
    ("POST", r"/api/mobile/login/", login, False), ("POST", r"/api/mobile/logout/", logout, True),
    ("GET", r"/api/mobile/projects/", projects, True), ("GET", r"/api/mobile/stations/", stations, True),
    ("GET", r"/api/mobile/app-update/", app_update, True), ("POST", r"/api/mobile/sync/pull/", sync_pull, True),
    ("POST", r"/api/mobile/sync/push/", sync_push, True),
    ("POST", r"/api/mobile/stations/(\d+)/photos/", upload_photo, True),
    ("POST", r"/api/mobile/stations/(\d+)/tracks/", upload_track, True),
    ("GET", r"/media/photos/(\d+)\.(\w+)", media, False),
]

class Handler(BaseHTTPRequestHandler):
    server_version = "FieldServerStub/1.0"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_VERBOSE"):
            super().log_message(fmt, *args)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def read_body(self):  # the app always sends Content-Length (no chunked bodies)
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            raise Fail(411, "Potreban je Content-Length (chunked nije podržan).")
        if (n := int(self.headers.get("Content-Length") or 0)) > MAX_BODY:
            raise Fail(413, "Prevelik zahtjev.")
        return self.rfile.read(n)

    def handle_any(self, method):
        self.base = "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        url = urlsplit(self.path)
        try:
            body = self.read_body()
            found = [(r, m) for r in ROUTES if (m := re.fullmatch(r[1], url.path))]
            if not found:
                raise Fail(404, f"Nepoznata adresa {url.path}.")
            (_, _, fn, needs_token), m = next((x for x in found if x[0][0] == method), ((None,) * 4, None))
            if fn is None:
                raise Fail(405, f"Metoda {method} nije dopuštena.")
            with LOCK:
                auth = self.headers.get("Authorization", "")
                self.token = auth[6:].strip() if auth.startswith("Token ") else ""
                user = STATE.users.get(STATE.tokens.get(self.token))
                if needs_token and user is None:
                    raise Fail(401, "Niste prijavljeni ili je prijava istekla.")
                data = body  # uploads get the raw multipart bytes, the rest a JSON object
                if fn not in (upload_photo, upload_track):
                    try:
                        data = json.loads(body) if body.strip() else {}
                    except ValueError:
                        raise Fail(400, "Neispravan JSON.")
                    if not isinstance(data, dict):
                        raise Fail(400, "Očekujem JSON objekt.")
                args = [int(a) if a.isdigit() else a for a in m.groups()]
                status, out = fn(self, user, data, parse_qs(url.query), *args)
        except Fail as e:
            status, out = e.status, {"ok": False, "error": e.message}
        except Exception as e:  # a bug in the stand-in: say so, keep the reply well-formed
            traceback.print_exc()
            status, out = 500, {"ok": False, "error": f"Greška stand-in servera: {e}"}
        raw, ctype = out if isinstance(out, tuple) else (json.dumps(out, ensure_ascii=False).encode(),
                                                          "application/json; charset=utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        if status == 401:
            self.send_header("WWW-Authenticate", "Token")
        self.end_headers()
        self.wfile.write(raw)

def main():
    global STATE
    if len(sys.argv) not in (2, 3) or not sys.argv[1].isdigit():
        sys.exit("usage: python3 stubs/server.py PORT [DATA_JSON]")
    here = os.path.dirname(os.path.abspath(__file__))
    STATE = State(sys.argv[2] if len(sys.argv) == 3 else os.path.join(here, "data.json"))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"listening on http://127.0.0.1:{server.server_port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
