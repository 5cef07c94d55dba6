#!/usr/bin/env python3
"""Stand-in for the app's server (the api/*.php endpoints that LsApi posts to), for runs and tests here.

  python3 stubs/server.py [--port 8765] [--data target/server-data.json]
      serves http://127.0.0.1:PORT/app on loopback and prints that address (--port 0 takes a free port)
  python3 stubs/server.py review UUID STATUS NOTE [--data FILE]
      records a supervisor's review of a stored visit

Its data is a plain JSON file, read again on each request; a missing one starts with the demo account.
"""
import json, os, secrets, sys, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer

MAX_FAILURES, FAILURE_WINDOW = 5, 15 * 60  # failed sign-ins a username may have within 15 minutes
FIRST_DATA = {
    "users": {"demo": {"password": "lakou-demo", "name": "Marie Joseph", "zone": "Limonade"}},
    # What AiEngine reads; the android keys are placeholders for the Firebase stand-in.
    "config": {
        "android": {"appId": "1:100000000000:android:0000000000000001", "apiKey": "stand-in-api-key",
                    "projectId": "lakou-stand-in", "senderId": "100000000000"},
        "appCheck": "custom", "cloudModel": "gemini-3.5-flash-lite", "deviceLanguages": ["en"]},
    "sessions": {}, "failures": {}, "visits": {}}


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def parse_time(s):
    try:
        return datetime.fromisoformat(s.replace("Z", "+00:00")).timestamp()
    except (AttributeError, ValueError):
        return 0.0


class Store:
    def __init__(self, path):
        self.path = path

    def load(self):
        if not os.path.exists(self.path):
            self.save(FIRST_DATA)
        with open(self.path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, data):
        os.makedirs(os.path.dirname(os.path.abspath(self.path)), exist_ok=True)
        with open(self.path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(data, f, indent=1, ensure_ascii=False)
        os.replace(self.path + ".tmp", self.path)


class ApiError(Exception):
    def __init__(self, status, error, message):
        super().__init__(message)
        self.status, self.error = status, error


def login(data, body, _):
    username, now = str(body.get("username", "")), time.time()
    tries = [t for t in data["failures"].get(username, []) if now - t < FAILURE_WINDOW]
    if len(tries) >= MAX_FAILURES:
        raise ApiError(429, "rate_limited", "Too many failed sign-ins. Wait 15 minutes.")
    user = data["users"].get(username)
    if not user or user["password"] != body.get("password"):
        data["failures"][username] = tries + [now]
        raise ApiError(401, "bad_login", "Wrong username or password.")
    data["failures"].pop(username, None)
    token = secrets.token_hex(24)
    data["sessions"][token] = {"user": username, "device": body.get("device", ""), "started": now_iso()}
    return {"token": token, "user": {"name": user["name"], "zone": user["zone"]}, "config": data["config"]}


def me(data, _, session):
    user = data["users"][session["user"]]
    return {"user": {"name": user["name"], "zone": user["zone"]}, "config": data["config"]}


def logout(data, _, session):
    data["sessions"].pop(session["token"])
    return {"ok": True}


def appcheck(data, body, _):
    return {"token": secrets.token_hex(24), "expireTimeMillis": int(time.time() * 1000) + 3600 * 1000}


def visits(data, body, session):
    agent, saved = session["user"], []
    for v in body.get("visits", []):
        stored = data["visits"].setdefault(v["uuid"], {"status": "open", "supervisor_note": "", "reviewedAt": ""})
        stored.update(agent=agent, visit=v)
        saved.append(v["uuid"])
    since = parse_time(body.get("since", ""))
    updates = [{"uuid": uuid, "status": s["status"], "supervisor_note": s["supervisor_note"]}
               for uuid, s in data["visits"].items()
               if s["agent"] == agent and s["reviewedAt"] and parse_time(s["reviewedAt"]) > since]
    return {"saved": saved, "updates": updates, "serverTime": now_iso()}


ROUTES = {"login.php": login, "me.php": me, "logout.php": logout, "appcheck.php": appcheck, "visits.php": visits}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            route = ROUTES.get(self.path.rsplit("/", 1)[-1])
            if route is None:
                raise ApiError(404, "not_found", "No such endpoint.")
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                raise ApiError(400, "bad_request", "The body is not JSON.")
            data = self.server.store.load()
            session = None
            if route is not login:
                token = self.headers.get("Authorization", "").removeprefix("Bearer ")
                if token not in data["sessions"]:
                    raise ApiError(401, "signed_out", "Your session has ended. Sign in again.")
                session = dict(data["sessions"][token], token=token)
            answer = route(data, body, session)
            self.server.store.save(data)
            self.reply(200, answer)
        except ApiError as e:
            if e.error == "bad_login":
                self.server.store.save(data)  # keeps the failed try
            self.reply(e.status, {"error": e.error, "message": str(e)})

    def reply(self, status, answer):
        raw = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


def main(args):
    path = args[args.index("--data") + 1] if "--data" in args else "target/server-data.json"
    store = Store(path)
    if args[:1] == ["review"]:
        uuid, status, note = args[1:4]
        data = store.load()
        if uuid not in data["visits"]:
            sys.exit(f"No stored visit {uuid}.")
        data["visits"][uuid].update(status=status, supervisor_note=note, reviewedAt=now_iso())
        store.save(data)
        return
    port = int(args[args.index("--port") + 1]) if "--port" in args else 8765
    server = HTTPServer(("127.0.0.1", port), Handler)
    server.store = store
    print(f"listening on http://127.0.0.1:{server.server_port}/app", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
