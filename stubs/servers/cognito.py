"""Stand-in for Amazon Cognito Identity (cognito-identity.us-east-1.amazonaws.com): trades a
token that the account API handed out for short-lived AWS credentials of that identity."""
import json
import secrets
import time

import account_api
from common import Handler


class CognitoHandler(Handler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        request = json.loads(self.rfile.read(length) or b"{}")
        target = self.headers.get("X-Amz-Target", "")
        token = (request.get("Logins") or {}).get("cognito-identity.amazonaws.com")
        with account_api.lock:
            identity = account_api.aws_tokens.get(token)
        if not target.endswith(".GetCredentialsForIdentity") or identity is None \
                or identity != request.get("IdentityId"):
            self.send(400, {"__type": "NotAuthorizedException", "message": "Invalid login token."},
                      "application/x-amz-json-1.1")
            return
        self.send(200, {"IdentityId": identity, "Credentials": {
            "AccessKeyId": "ASIA" + secrets.token_hex(8).upper(),
            "SecretKey": secrets.token_hex(20),
            "SessionToken": secrets.token_hex(32),
            "Expiration": int(time.time()) + 3600}}, "application/x-amz-json-1.1")
