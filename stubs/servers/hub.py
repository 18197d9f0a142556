"""Stand-in for the Amie hub (a device): its HTTP API on port 80 and its replies over MQTT, answered
from its own state (scenes, schedules, items, update, provisioned devices, smart alerts)."""
import copy
import json
import re
import threading
import time

import account_api
from common import Handler

PREFIX = ")]}'"  # the hub sends four characters ahead of some JSON bodies
COMPRESSED = ["<sm>", "</sm>", "<nm>", "</nm>", "<lb>", "</lb>", "<ln>", "</ln>", "<hp>", "</hp>", "<tl>",
              "</tl>", "<lf>", "</lf>", "<wg>", "</wg>", "<wgId>", "</wgId>", "<tp>", "</tp>", "<ic>", "</ic>",
              "<it>", "</it>", "<st>", "</st>", "<mnV>", "</mnV>", "<mxV>", "</mxV>", "<sp>", "</sp>", "<lp>",
              "</lp>", "<swS>", "</swS>", "<snF>", "</snF>"]
TAGS = ["sitemap", "name", "label", "link", "homepage", "title", "leaf", "widget", "widgetId", "type", "icon",
        "item", "state", "minValue", "maxValue", "step", "linkedPage", "switchSupport", "sendFrequency"]
FULL = [form % tag for tag in TAGS for form in ("<%s>", "</%s>")]

INITIAL = {
    "hubId": "AMIEHUB0001",
    "publicIp": "127.0.0.220",
    "openhabUp": True,
    "oldFirmware": False,
    "proxyPage": None,  # a page that a proxy or captive portal on the way answers every request with
    "remoteUpdateWorks": True,
    "awsConnected": True,
    "update": {"available": True,
               "info": {"Publisher": "Amie", "Version": "2.1.0", "ReleaseNotes": "Faster schedules"}},
    "installedUpdates": [],
    "groups": [{"ID": "g1", "Name": "Living room lights", "dimmable": 0},
               {"ID": "g2", "Name": "Bedroom dimmer", "dimmable": 1, "rangeMin": 0, "rangeMax": 100},
               {"ID": "g3", "Name": "Colour lamp", "dimmable": 3}],
    "scenes": [{"sceneName": "Evening", "sceneFileName": "evening.scene"}],
    "schedules": [{"scheduleId": "s1", "group": "g1", "time": "07:30", "repeat": "Daily", "date": None,
                   "days": [], "action": "ON"}],
    "nextScheduleId": 2,
    "sitemaps": [{"name": "home", "label": "Home"}],
    "sitemapVersion": 3,
    "items": [{"name": "Light1", "label": "Living room light", "type": "Switch", "state": "OFF"},
              {"name": "Dimmer1", "label": "Bedroom dimmer", "type": "Slider", "state": "40"}],
    "devices": {},
    "smartAlerts": [],
    "power": [],
}

# What a hub with old firmware answers; everything else is a 404 page there.
OLD_FIRMWARE_PATHS = ("/hubData/getHubId", "/hubData/checkAws", "/hubData/addKey", "/hubData/smartAlert",
                      "/generalSettings/shutdownHub", "/generalSettings/restartHub")

lock = threading.Lock()
state = copy.deepcopy(INITIAL)
mqtt_client = None


def reset():
    """Back to the hub's first state; the caller holds the lock."""
    state.clear()
    state.update(copy.deepcopy(INITIAL))


def group_name(group_id):
    for group in state["groups"]:
        if group["ID"] == group_id:
            return group["Name"]
    for scene in state["scenes"]:
        if "scene:" + scene["sceneFileName"] == group_id:
            return scene["sceneName"]
    return None


def choices():
    return {"groups": [{"ID": g["ID"], "Name": g["Name"]} for g in state["groups"]],
            "scenes": [{"ID": "scene:" + s["sceneFileName"], "Name": s["sceneName"]} for s in state["scenes"]]}


def group_details(group_id):
    group = next((g for g in state["groups"] if g["ID"] == group_id), {"dimmable": 0})
    details = {"selectedGroup": group_id, "dimmable": group["dimmable"],
               "rangeMin": group.get("rangeMin", 0), "rangeMax": group.get("rangeMax", 100), "selectedDays": []}
    details.update(choices())
    return details


def schedule_list():
    grouped = {}
    for schedule in state["schedules"]:
        when = {"Daily": "daily", "Once": "on %s" % schedule["date"]}.get(
            schedule["repeat"], "on " + ",".join(schedule["days"]))
        grouped.setdefault(group_name(schedule["group"]), []).append(
            {"scheduleId": schedule["scheduleId"], "triggerType": "time",
             "scheduleString": "%s at %s %s" % (schedule["action"], schedule["time"], when)})
    return {"scheduleObj": [{"groupName": name, "ruleData": rules} for name, rules in grouped.items()]}


def save_schedule(form):
    if group_name(form.get("Group")) is None:
        return 400, {"errorMsg": "Please select a group or scene"}
    if not re.fullmatch(r"\d\d:\d\d", form.get("time", "")):
        return 400, {"errorMsg": "Please select a time"}
    repeat = form.get("repeat")
    if repeat == "Once" and not re.fullmatch(r"\d{4}-\d\d-\d\d", form.get("date", "")):
        return 400, {"errorMsg": "Please select a date"}
    if repeat == "On Following Days" and not form.get("days"):
        return 400, {"errorMsg": "Please select the days"}
    if repeat not in ("Daily", "Once", "On Following Days"):
        return 400, {"errorMsg": "Unknown repeat " + str(repeat)}
    if not form.get("action"):
        return 400, {"errorMsg": "Please select an action"}
    action = form["action"]
    if group_details(form["Group"])["dimmable"] == 3 and re.fullmatch(r"[0-9a-fA-F]{6}", action):
        # A colour schedule saved unchanged comes back as the edit screen read it.
        action = "h" + action
    schedule = next((s for s in state["schedules"] if s["scheduleId"] == form.get("scheduleId")), None)
    if schedule is None:
        schedule = {"scheduleId": "s%d" % state["nextScheduleId"]}
        state["nextScheduleId"] += 1
        state["schedules"].append(schedule)
    schedule.update(group=form["Group"], time=form["time"], repeat=repeat,
                    date=form.get("date") if repeat == "Once" else None,
                    days=form.get("days", "").split(",") if repeat == "On Following Days" else [],
                    action=action)
    return 200, schedule_list()


def edit_schedule(schedule_id):
    schedule = next((s for s in state["schedules"] if s["scheduleId"] == schedule_id), None)
    if schedule is None:
        return 404, {"errorMsg": "No schedule " + schedule_id}
    details = group_details(schedule["group"])
    action = schedule["action"]
    if details["dimmable"] == 3 and action.startswith("h"):
        # A colour is stored as the app sends it, "h" and six hex digits; the edit screen reads the digits.
        action = action[1:]
    elif action.isdigit():
        action = int(action)
    details.update(scheduleAction=action, scheduleTime=schedule["time"],
                   scheduleDate=schedule["date"], scheduleRepeat=schedule["repeat"],
                   selectedDays=schedule["days"])
    return 200, details


def sitemap_xml():
    widgets = "".join(
        "<widget><widgetId>%02d</widgetId><type>%s</type><label>%s</label><item><type>%sItem</type>"
        "<name>%s</name><state>%s</state></item></widget>"
        % (i, item["type"], item["label"], item["type"], item["name"], item["state"])
        for i, item in enumerate(state["items"]))
    return "<sitemaps>%s</sitemaps>" % "".join(
        "<sitemap><name>%s</name><label>%s</label><homepage><title>%s</title><leaf>true</leaf>%s</homepage>"
        "</sitemap>" % (s["name"], s["label"], s["label"], widgets) for s in state["sitemaps"])


def compress(xml):
    for full, short in zip(FULL, COMPRESSED):
        xml = xml.replace(full, short)
    return xml


def on_request(topic, payload):
    """A request the app published to amie/app/request/<hubId>."""
    request = json.loads(payload)
    command, message = request.get("command"), request.get("message") or {}
    with lock:
        if not topic.endswith("/" + state["hubId"]):
            return
        if command == "gs":
            if not state["openhabUp"]:
                reply = {"response": "gs", "message": {"err": True}}
            elif message.get("ver") == state["sitemapVersion"]:
                reply = {"response": "gSVal", "message": {"pIp": state["publicIp"], "val": ";".join(
                    "%s:%s" % (item["name"], item["state"]) for item in state["items"])}}
            else:
                reply = {"response": "gs", "message": {"sm": compress(sitemap_xml()), "err": False,
                                                       "ver": state["sitemapVersion"], "pIp": state["publicIp"]}}
        elif command == "setNow":
            item = next((i for i in state["items"] if i["name"] == message.get("device")), None)
            if item is None:
                return
            item["state"] = message.get("value")
            reply = {"response": "RAF", "message": {"id": item["name"], "val": item["state"]}}
        elif command == "checkUpdateRemote":
            reply = {"response": "checkUpdateRemote", "message": {
                "updateAvailable": state["update"]["available"], "updateInfo": state["update"]["info"]}}
        elif command == "installUpdateRemote":
            if not state["remoteUpdateWorks"]:
                reply = {"response": "hubNotUpdated", "message": {}}
            else:
                install_update()
                return
        else:
            return
        hub_topic = "amie/hub/appFeedback/" + state["hubId"]
    mqtt_client.publish(hub_topic, json.dumps(reply))


def install_update():
    if state["update"]["available"]:
        state["installedUpdates"].append(state["update"]["info"]["Version"])
        state["update"]["available"] = False
        return "Installing version %s. The hub restarts when it is done." % state["update"]["info"]["Version"]
    return "The hub is already up to date"


class HubHandler(Handler):
    def do_GET(self):
        path, query = self.path.split("?")[0], self.query()
        with lock:
            if state["proxyPage"] is not None and not path.startswith("/stub/"):
                self.send(200, state["proxyPage"], "text/html")
            elif state["oldFirmware"] and path not in OLD_FIRMWARE_PATHS:
                self.send(404, "<html><body>Not found</body></html>", "text/html")
            elif path == "/hubData/getHubId":
                self.send(200, PREFIX + json.dumps({"hubid": state["hubId"]}))
            elif path == "/hubData/checkAws":
                self.send(200, PREFIX + json.dumps({"awsConnected": state["awsConnected"]}))
            elif path == "/hubData/checkUpdate":
                self.send(200, PREFIX + json.dumps({"updateAvailable": state["update"]["available"],
                                                    "updateInfo": state["update"]["info"]}))
            elif path == "/hubData/installUpdate":
                self.send(200, PREFIX + json.dumps({"message": install_update()}))
            elif path == "/hubData/addKey":
                device, key = query.get("devID", ""), query.get("pubKey", "")
                if not re.fullmatch(r"[0-9A-Fa-f]{4,32}", device) or not key:
                    self.send(400, "Invalid device id or key", "text/plain")
                elif device in state["devices"]:
                    self.send(409, "Device %s is already added" % device, "text/plain")
                else:
                    state["devices"][device] = key
                    self.send(200, "Device %s added" % device, "text/plain")
            elif path == "/sceneList":
                self.send(200, {"sceneList": state["scenes"]})
            elif path == "/schedules":
                self.send(200, schedule_list())
            elif path == "/editSchedule" and "schedule" in query:
                self.send(*edit_schedule(query["schedule"]))
            elif path == "/editSchedule":
                self.send(200, dict(choices(), selectedDays=[]))
            elif path == "/stub/state":
                self.send(200, state)
            else:
                self.send(404, "<html><body>Not found</body></html>", "text/html")

    def do_POST(self):
        path, form = self.path.split("?")[0], self.form()
        with lock:
            if state["proxyPage"] is not None and not path.startswith("/stub/"):
                self.send(200, state["proxyPage"], "text/html")
            elif state["oldFirmware"] and path not in OLD_FIRMWARE_PATHS and not path.startswith("/stub/"):
                self.send(404, "<html><body>Not found</body></html>", "text/html")
            elif path == "/hubData/createScene":
                name = form.get("sceneName", "")
                if any(s["sceneName"].lower() == name.lower() for s in state["scenes"]):
                    self.send(409, {"message": "A scene named %s already exists" % name})
                else:
                    state["scenes"].append({"sceneName": name,
                                            "sceneFileName": re.sub(r"\W+", "_", name.lower()) + ".scene"})
                    self.send(200, {"message": "Scene %s created" % name, "sceneList": state["scenes"]})
            elif path == "/sceneList/remove":
                state["scenes"] = [s for s in state["scenes"] if s["sceneFileName"] != form.get("removeFile")]
                self.send(200, {"sceneList": state["scenes"]})
            elif path == "/schedules/remove":
                state["schedules"] = [s for s in state["schedules"] if s["scheduleId"] != form.get("scheduleId")]
                self.send(200, schedule_list())
            elif path == "/editSchedule/refresh":
                self.send(200, group_details(form.get("Group")))
            elif path == "/editSchedule/save":
                self.send(*save_schedule(form))
            elif path == "/hubData/smartAlert":
                ok = form.get("hubId") == state["hubId"] and group_name(form.get("groupId")) is not None
                if ok:
                    state["smartAlerts"].append({"groupId": form["groupId"], "time": time.time()})
                self.send(200 if ok else 400, {"success": ok})
            elif path in ("/generalSettings/shutdownHub", "/generalSettings/restartHub"):
                state["power"].append(path.rsplit("/", 1)[1])
                self.send(200, {"success": True})
            elif path == "/stub/reset":
                reset()
                account_api.reset()
                self.send(200, {"success": True})
            elif path == "/stub/set":
                state.update(json.loads(self.raw_body or "{}"))
                self.send(200, state)
            else:
                self.send(404, "<html><body>Not found</body></html>", "text/html")
