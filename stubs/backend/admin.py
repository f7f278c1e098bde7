#!/usr/bin/env python3
# Stand-in for the device API and update servers (which can't be had here): the operator's
# command. Issues install codes, revokes devices, publishes a release, shows the state that
# server.py serves (same JSON state file). The build publishes its own release with --current:
# that is the initial state, and unpublish returns to it.
import argparse, json, os, re, secrets, sys, time

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from state import locked

ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
FEATURES = ("incoming", "outgoing", "callback", "dtmf")


def issue_code(st, a):
    code = "".join(secrets.choice(ALPHABET) for _ in range(10))
    username = a.username or str(1000 + len(st["codes"]) + 1)
    disabled = {f.strip() for f in (a.disable or "").split(",") if f.strip()}
    if disabled - set(FEATURES):
        sys.exit(f"unknown feature in --disable: {', '.join(disabled - set(FEATURES))}")
    st["codes"][code] = {
        "issued_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
        "used_by": None,
        "project": {"id": "project-1", "display_name": a.project},
        "manager": {"id": "manager-1", "display_name": a.manager},
        "sip": {
            "server": a.server, "port": a.port, "transport": a.transport,
            "username": username, "auth_username": a.auth_username or username,
            "outbound_proxy": a.outbound_proxy, "registration_interval": 300, "keepalive": 30,
            "codecs": ["opus", "PCMA", "PCMU"], "dtmf": "rfc2833",
            "tls": a.transport.lower() == "tls", "srtp": False,
            "dialing_country_iso": a.country,
            "secret": a.secret or secrets.token_urlsafe(12),
        },
        "features": {f + "_enabled": f not in disabled for f in FEATURES},
    }
    return code


def publish(st, a):
    path = os.path.abspath(a.apk)
    if not os.path.isfile(path):
        sys.exit(f"no such file: {path}")
    name = re.sub(r"[^A-Za-z0-9._-]", "_", f"telefonia-{a.version_name}-{a.version_code}.apk")
    st["release"] = {
        "path": path, "file": name, "package": a.package,
        "version_code": a.version_code, "version_name": a.version_name,
        "notes": a.notes, "mandatory": a.mandatory, "min_supported": a.min_supported,
        "published_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
    }
    if a.current:
        st["current"] = st["release"]
    return f"https://updates.example/{name}"


def show(st):
    return json.dumps({
        "codes": {c: {"used_by": v["used_by"], "username": v["sip"]["username"]}
                  for c, v in st["codes"].items()},
        "devices": {d: {"code": v["code"], "revoked": v["revoked"], "claimed_at": v["claimed_at"],
                        "last_heartbeat": v["last_heartbeat"], "inventory_count": v["inventory_count"]}
                    for d, v in st["devices"].items()},
        "release": st["release"],
    }, indent=1, ensure_ascii=False)


def main():
    p = argparse.ArgumentParser(description="device API / update servers admin (stand-in)")
    p.add_argument("--state", default=os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                   "data", "state.json"))
    sub = p.add_subparsers(dest="cmd", required=True)
    c = sub.add_parser("issue-code")
    c.add_argument("--server", default="sip.voip-service.example")
    c.add_argument("--port", type=int, default=5060)
    c.add_argument("--transport", default="udp")
    c.add_argument("--username")
    c.add_argument("--auth-username")
    c.add_argument("--outbound-proxy")
    c.add_argument("--secret")
    c.add_argument("--country", default="RU")
    c.add_argument("--project", default="Проект")
    c.add_argument("--manager", default="Менеджер")
    c.add_argument("--disable", help="comma list of: " + ",".join(FEATURES))
    r = sub.add_parser("revoke")
    r.add_argument("device_id")
    u = sub.add_parser("publish")
    u.add_argument("apk")
    u.add_argument("--version-code", type=int, required=True)
    u.add_argument("--version-name", required=True)
    u.add_argument("--notes")
    u.add_argument("--mandatory", action="store_true")
    u.add_argument("--min-supported", type=int)
    u.add_argument("--package", default="ru.ixdario.android")
    u.add_argument("--current", action="store_true", help="the build's own release, which unpublish returns to")
    sub.add_parser("unpublish")
    sub.add_parser("show")
    a = p.parse_args()
    with locked(os.path.abspath(a.state)) as st:
        if a.cmd == "issue-code":
            print(issue_code(st, a))
        elif a.cmd == "revoke":
            if a.device_id not in st["devices"]:
                sys.exit(f"unknown device: {a.device_id}")
            st["devices"][a.device_id]["revoked"] = True
            print(f"revoked {a.device_id}")
        elif a.cmd == "publish":
            print(publish(st, a))
        elif a.cmd == "unpublish":
            st["release"] = st["current"]
            print("unpublished")
        else:
            print(show(st))


if __name__ == "__main__":
    main()
