#!/usr/bin/env python3
"""Stand-in for the YouKu open API, which can't be reached here.

Serves POST /router/rest.json on 127.0.0.1 for the three actions the library calls, checks each
request's MD5 sign and answers from a JSON data file:
    python3 stubs/youku_openapi.py DATA PORT
DATA is {"channels": [{"channel_key": ..., "track_info": ..., "components": [...]}]}.
Reports (youku.pgc.open.data.report) are printed to stdout, one line each.
"""
import hashlib
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus

SECRET = "apnlccabhjaaeijjkhddhbfeaagcpkll"


def java_url_encode(value):
    # java.net.URLEncoder keeps letters, digits and ".-*_", turns a space into "+" and
    # percent-encodes every other UTF-8 byte, "~" included.
    return quote_plus(value, safe="*").replace("~", "%7E")


def sign(form, sys_params):
    """Every form field but opensysparams and every system parameter but sign, sorted by key,
    each key followed by its encoded value, then the secret, hashed with MD5."""
    data = {k: v for k, v in form.items() if k != "opensysparams"}
    data.update({k: str(v) for k, v in sys_params.items() if k != "sign"})
    text = "".join(k + java_url_encode(v) for k, v in sorted(data.items())) + SECRET
    return hashlib.md5(text.encode("utf-8")).hexdigest()


class OpenApi(BaseHTTPRequestHandler):
    channels = {}

    def answer(self, code, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path.split("?")[0] != "/router/rest.json":
            return self.answer(404, {"status": 1, "msg": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        try:
            sys_params = json.loads(form.get("opensysparams", ""))
        except ValueError:
            sys_params = None
        if not isinstance(sys_params, dict) or sys_params.get("sign") != sign(form, sys_params):
            return self.answer(200, {"status": 1, "msg": "invalid sign"})
        action = sys_params.get("action")
        if action == "youku.pgc.open.feed.load":
            channel = self.channels.get(form.get("channel_key"))
            if channel is None:
                return self.answer(200, {"status": 1, "msg": "unknown channel"})
            page_no, page_size = int(form["page_no"]), int(form["page_size"])
            components = channel["components"]
            page = components[(page_no - 1) * page_size:page_no * page_size]
            self.answer(200, {"error": 1, "result": {
                "components": page, "hasNext": page_no * page_size < len(components)}})
        elif action == "youku.pgc.open.channel.list":
            self.answer(200, {"msg": "success", "result": [
                {"channel_key": c["channel_key"], "track_info": c["track_info"]}
                for c in self.channels.values()]})
        elif action == "youku.pgc.open.data.report":
            print("report channel_key=%s event_id=%s track_info=%s" % (
                form.get("channel_key"), form.get("event_id"), form.get("track_info")), flush=True)
            self.answer(200, {"msg": "success"})
        else:
            self.answer(200, {"status": 1, "msg": "unknown action"})

    def log_message(self, format, *args):
        sys.stderr.write("youku_openapi: " + format % args + "\n")


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: youku_openapi.py DATA PORT")
    with open(sys.argv[1], encoding="utf-8") as data:
        OpenApi.channels = {c["channel_key"]: c for c in json.load(data)["channels"]}
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), OpenApi)
    print("youku_openapi: serving on http://127.0.0.1:%d/router/rest.json" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
