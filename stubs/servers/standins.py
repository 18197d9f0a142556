"""Starts the stand-ins of the servers and the device that the app talks to, each on its own
loopback address (the test JVM's hosts file maps the names to them):
  account API  https://api.smarthub.example          127.0.0.2:443
  Cognito      https://cognito-identity.us-east-1...  127.0.0.3:443
  AWS IoT      wss://...iot.us-east-1.amazonaws.com   127.0.0.4:443 -> MQTT broker 127.0.0.4:1883
  hub          http://127.0.0.220 and its MQTT client
Usage: standins.py CERT_DIR"""
import sys
import threading
import time

import account_api
import cognito
import common
import hub
import iot_endpoint
import mqtt

BROKER = ("127.0.0.4", 1883)


def run_hub_mqtt():
    while True:
        try:
            hub.mqtt_client = mqtt.Client(BROKER, "amie-hub-standin", hub.on_request)
            hub.mqtt_client.subscribe("amie/app/request/+")
            print("hub connected to the MQTT broker", flush=True)
            hub.mqtt_client.loop_forever()
        except (OSError, ConnectionError) as error:
            print("hub MQTT: %s; retrying" % error, flush=True)
            time.sleep(0.5)


def main(certs):
    common.serve("account-api", account_api.AccountApiHandler, "127.0.0.2", 443, certs)
    common.serve("cognito", cognito.CognitoHandler, "127.0.0.3", 443, certs)
    iot_endpoint.serve("127.0.0.4", 443, certs, BROKER)
    common.serve("hub", hub.HubHandler, "127.0.0.220", 80)
    threading.Thread(target=run_hub_mqtt, daemon=True).start()
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1])
