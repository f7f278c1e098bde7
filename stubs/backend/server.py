#!/usr/bin/env python3
# Stand-in for the device API and update servers (which can't be had here): one HTTPS server on
# this machine answering as connect.voip-service.example (claim, heartbeat, inventory),
# updates.provider.example (release manifest) and updates.example (APK files). State is shared
# with admin.py through a JSON state file, re-read on each request.
import argparse, hashlib, json, os, secrets, ssl, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from state import locked

API_HOST = "connect.voip-service.example"
MANIFEST_HOST = "updates.provider.example"
APK_HOST = "updates.example"
CREDENTIAL_HEADER = "X-Device-Credential"
STATE = None


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def file_digest(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 16), b""):
            h.update(chunk)
    return h.hexdigest()


def claim_response(code, device_id, credential):
    sip = code["sip"]
    return {
        "schema_version": 1,
        "config_version": 1,
        "project": code["project"],
        "manager": code["manager"],
        "device_id": device_id,
        "device_credential": credential,
        "sip": sip,
        "features": code["features"],
        "api": {
            "heartbeat_endpoint": f"https://{API_HOST}/api/v1/devices/heartbeat",
            "config_endpoint": f"https://{API_HOST}/api/v1/devices/config",
        },
    }


def manifest(release):
    path = release["path"]
    return {
        "packageName": release["package"],
        "latestVersionName": release["version_name"],
        "latestVersionCode": release["version_code"],
        "minSupportedVersionCode": release.get("min_supported"),
        "mandatory": release["mandatory"],
        "apkUrl": f"https://{APK_HOST}/{release['file']}",
        "apkSha256": file_digest(path),
        "sizeBytes": os.path.getsize(path),
        "publishedAt": release["published_at"],
        "releaseNotes": release.get("notes"),
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0].lower()

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw)
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def device(self, st):
        cred = self.headers.get(CREDENTIAL_HEADER) or ""
        for dev_id, dev in st["devices"].items():
            if cred and secrets.compare_digest(dev["credential"], cred):
                return dev_id, dev
        return None, None

    def do_POST(self):
        body = self.read_json()
        if self.host() != API_HOST:
            return self.send_json(404, {"error": "not_found"})
        routes = {"/api/v1/devices/claim": self.claim,
                  "/api/v1/devices/heartbeat": self.heartbeat,
                  "/api/v1/devices/inventory": self.inventory}
        route = routes.get(self.path.split("?")[0])
        if route is None:
            return self.send_json(404, {"error": "not_found"})
        with locked(STATE) as st:
            status, obj = route(st, body)
        self.send_json(status, obj)

    def claim(self, st, body):
        token = body.get("install_token") if body else None
        if not isinstance(token, str) or not token.strip() or not isinstance(body.get("device_id"), str):
            return 400, {"error": "bad_request"}
        code = st["codes"].get(token.strip().upper())
        if code is None:
            return 404, {"error": "invalid_token"}
        if code.get("used_by"):
            return 409, {"error": "token_used"}
        device_id = "dev-" + secrets.token_hex(8)
        credential = secrets.token_urlsafe(32)
        code["used_by"] = device_id
        st["devices"][device_id] = {
            "credential": credential, "code": token.strip().upper(), "claimed_at": now(),
            "claim": body, "revoked": False, "config_version": 1,
            "dialing_country_iso": code["sip"].get("dialing_country_iso"),
            "last_heartbeat": None, "inventory": None, "inventory_count": 0,
        }
        return 200, claim_response(code, device_id, credential)

    def heartbeat(self, st, body):
        dev_id, dev = self.device(st)
        if dev is None:
            return 401, {"error": "unauthorized"}
        if body is None:
            return 400, {"error": "bad_request"}
        dev["last_heartbeat"] = {"at": now(), "body": body}
        if dev["revoked"]:
            return 200, {"revoked": True}
        release = st.get("release")
        return 200, {
            "revoked": False,
            "config_version": dev["config_version"],
            "dialing_country_iso": dev.get("dialing_country_iso"),
            "latest_app_version_code": release["version_code"] if release else None,
            "mandatory_update": release["mandatory"] if release else None,
        }

    def inventory(self, st, body):
        dev_id, dev = self.device(st)
        if dev is None:
            return 401, {"error": "unauthorized"}
        if body is None:
            return 400, {"error": "bad_request"}
        dev["inventory"] = {"at": now(), "body": body}
        dev["inventory_count"] = dev.get("inventory_count", 0) + 1
        return 200, {"ok": True}

    def do_GET(self):
        with locked(STATE) as st:
            release = st.get("release")
        path = self.path.split("?")[0]
        if self.host() == MANIFEST_HOST and path == "/api/v1/app/manifest":
            if not release or not os.path.isfile(release["path"]):
                return self.send_json(404, {"error": "no_release"})
            return self.send_json(200, manifest(release))
        if self.host() == APK_HOST and release and path == "/" + release["file"] \
                and os.path.isfile(release["path"]):
            size = os.path.getsize(release["path"])
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(size))
            self.end_headers()
            with open(release["path"], "rb") as f:
                while chunk := f.read(1 << 16):
                    self.wfile.write(chunk)
            return
        self.send_json(404, {"error": "not_found"})


def main():
    global STATE
    p = argparse.ArgumentParser(description="device API and update servers (stand-in)")
    p.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"),
                   help="folder with cert.pem and key.pem from gencert.sh")
    p.add_argument("--port", type=int, default=8443)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--state")
    a = p.parse_args()
    STATE = os.path.abspath(a.state or os.path.join(a.dir, "state.json"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(a.dir, "cert.pem"), os.path.join(a.dir, "key.pem"))
    ctx.set_alpn_protocols(["http/1.1"])
    httpd = ThreadingHTTPServer((a.host, a.port), Handler)
    httpd.daemon_threads = True
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print(f"backend stand-in on https://{a.host}:{a.port} state={STATE}", flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
