#!/usr/bin/env python3
"""Stand-in for the backend that receives the app's measurements.

Listens where the app's upload setting (measurement_upload_url in src/main/res/values/strings.xml)
points, prints each measurement it receives with the session value sent with it (the Authorization
header), and answers 200; a body that is empty or not JSON gets 400. Run from the project folder.
"""
import json
import xml.etree.ElementTree as ElementTree
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse

SETTING = "src/main/res/values/strings.xml"
URL = urlparse(ElementTree.parse(SETTING).find("string[@name='measurement_upload_url']").text)


class MeasurementHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != URL.path:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            measurement = json.loads(body)
        except ValueError:
            self.send_error(400, "The body is not JSON.")
            return
        print("measurement:", json.dumps(measurement), "session:", self.headers.get("Authorization"), flush=True)
        self.send_response(200)
        self.end_headers()


if __name__ == "__main__":
    print("Listening at", URL.geturl(), flush=True)
    HTTPServer((URL.hostname, URL.port), MeasurementHandler).serve_forever()
