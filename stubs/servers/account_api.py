"""Stand-in for the account API (a sign-in service at https://api.smarthub.example/): users,
tokens and the Cognito tokens it hands out, kept in memory."""
import base64
import secrets
import threading
import uuid

from common import Handler

CLIENT_ID = "amie_android"
CLIENT_SECRET = "amie_android_secret"
TOKEN_LIFETIME = 30 * 24 * 3600

lock = threading.Lock()
users = {}           # username -> user dict
tokens = {}          # access token -> username
refresh_tokens = {}  # refresh token -> username
aws_tokens = {}      # Cognito token -> identity id


def reset():
    with lock:
        users.clear()
        tokens.clear()
        refresh_tokens.clear()
        aws_tokens.clear()


def account(user):
    return {key: user[key] for key in
            ("username", "name", "email", "city", "contact_number", "referral_code", "hub_id")}


def error(status, code, description):
    return status, {"error": code, "error_description": description}


def new_token(username):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    tokens[access] = username
    refresh_tokens[refresh] = username
    return {"access_token": access, "refresh_token": refresh, "expires_in": TOKEN_LIFETIME,
            "token_type": "Bearer", "scope": None}


def sign_up(form):
    username = form.get("username", "")
    if not username or not form.get("password"):
        return error(400, "invalid_request", "Username and password are required")
    if username in users:
        return error(409, "username_taken", "The username %s is already taken" % username)
    users[username] = {"username": username, "password": form["password"], "name": form.get("full_name", ""),
                       "email": form.get("email", ""), "city": form.get("city", ""),
                       "contact_number": form.get("phone_number", ""),
                       "referral_code": form.get("referral_code", ""), "hub_id": form.get("Hub_id", ""),
                       "identity_id": "us-east-1:" + str(uuid.uuid4())}
    return 200, {"success": True, "message": "Account %s created. Please sign in." % username}


def handle(path, form, headers):
    if path == "token.php":
        expected = "Basic " + base64.b64encode(("%s:%s" % (CLIENT_ID, CLIENT_SECRET)).encode()).decode()
        if headers.get("Authorization") != expected:
            return error(401, "invalid_client", "Client authentication failed")
        if form.get("grant_type") == "refresh_token":
            username = refresh_tokens.pop(form.get("refresh_token"), None)
            if username is None:
                return error(400, "invalid_grant", "Invalid refresh token")
            return 200, new_token(username)
        user = users.get(form.get("username"))
        if form.get("grant_type") != "password" or user is None or user["password"] != form.get("password"):
            return error(401, "invalid_grant", "Invalid username and password combination")
        return 200, new_token(user["username"])
    if path == "api/user":
        return sign_up(form)
    if path == "api/forgetPassword":
        if not any(user["email"] == form.get("email") for user in users.values()):
            return error(404, "unknown_email", "No account uses the email %s" % form.get("email"))
        return 200, {"success": True, "message": "A password reset link was sent to %s" % form["email"]}

    user = users.get(tokens.get(form.get("access_token")))
    if user is None:
        return error(401, "invalid_token", "The access token provided is invalid")
    if path == "resource.php":
        return 200, {"success": True, "data": account(user)}
    if path == "resetpassword.php":
        if user["password"] != form.get("currentpassword"):
            return error(400, "wrong_password", "The current password is wrong")
        user["password"] = form.get("newpassword", "")
        return 200, {"success": True, "message": "Your password was changed"}
    if path == "updateprofile.php":
        user.update(name=form.get("full_name", ""), city=form.get("city", ""),
                    contact_number=form.get("phone_number", ""))
        return 200, {"success": True, "data": account(user)}
    if path == "LinkHubid.php":
        if not form.get("hub_id"):
            return error(400, "invalid_request", "No hub id given")
        user["hub_id"] = form["hub_id"]
        return 200, {"success": True, "data": account(user)}
    if path == "UnlinkHubid.php":
        user["hub_id"] = ""
        return 200, {"success": True, "data": account(user)}
    if path == "getAwsToken.php":
        token = secrets.token_hex(24)
        aws_tokens[token] = user["identity_id"]
        return 200, {"success": True, "data": {"IdentityId": user["identity_id"], "Token": token}}
    return error(404, "not_found", "No such API: " + path)


class AccountApiHandler(Handler):
    def do_POST(self):
        form = self.form()
        with lock:
            status, body = handle(self.path.split("?")[0].lstrip("/"), form, self.headers)
        self.send(status, body)
