#!/usr/bin/env python3
"""Stand-in camera: serves the JPEGs of FOLDER on 127.0.0.1:PORT (60606 if not given) as the camera
would; it scales nothing. Usage: python3 stubs/camera.py FOLDER [PORT]"""
import os, re, sys, time
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

folder, mode = sys.argv[1], "rec"


def photos():
    return sorted(name for name in os.listdir(folder) if name.upper().endswith(".JPG"))


class Camera(BaseHTTPRequestHandler):
    def reply(self, body, code=200, headers={}):
        self.send_response(code)
        for name, value in {**headers, "Content-Length": len(body)}.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        global mode
        name = self.path[3:]
        if self.path == "/cam.cgi?mode=getstate":
            body = f"<state><cammode>{mode}</cammode></state>"
        elif self.path == "/cam.cgi?mode=camcmd&value=playmode":
            mode, body = "play", ""
        elif self.path == "/cam.cgi?mode=get_content_info":
            body = f"<total_content_number>{len(photos())}</total_content_number>"
        elif self.path[:3] in ("/DO", "/DL", "/DT") and name in photos():
            path = os.path.join(folder, name)
            date = time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(os.path.getmtime(path)))
            return self.reply(open(path, "rb").read(), headers={"X-REC_DATE_TIME": date})
        else:
            return self.reply(b"", 404)
        self.reply(f'<?xml version="1.0"?>\n<camrply><result>ok</result>{body}</camrply>\n'.encode())

    def do_POST(self):
        request = self.rfile.read(int(self.headers["Content-Length"])).decode()
        if mode != "play":
            return self.reply(b"Not in play mode", 500)
        start, count = (int(re.search(f"<{tag}>(\\d+)<", request)[1]) for tag in ("StartingIndex", "RequestedCount"))
        names, base = photos(), "http://" + self.headers["Host"]
        items = "".join(f'<item id="{name}"><dc:title>{name[:-4]}</dc:title>'
                        + "".join(f"<res>{base}/{kind}{name}</res>" for kind in ("DO", "DL", "DT")) + "</item>"
                        for name in map(escape, names[start:start + count]))
        didl = escape(f'<DIDL-Lite xmlns:dc="http://purl.org/dc/elements/1.1/">{items}</DIDL-Lite>', False)
        self.reply(('<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><u:BrowseResponse xmlns:u='
                    f'"urn:schemas-upnp-org:service:ContentDirectory:1"><Result>{didl}</Result><TotalMatches>{len(names)}'
                    "</TotalMatches></u:BrowseResponse></s:Body></s:Envelope>").encode())


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 60606), Camera).serve_forever()
