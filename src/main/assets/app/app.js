// The bundled app's side of the native bridge: requests go out on BawabApp with an id, and each
// answer comes back with it. A "back" event is answered as not handled, so the app goes back.
var nextId = 1;
var waiting = {};

function send(t, done) {
  waiting[nextId] = done;
  BawabApp.postMessage(JSON.stringify({ t: t, id: nextId++ }));
}

function describe(a) {
  if (!a.ok) return a.error || "Not confirmed.";
  if (a.upToDate) return "Bawab is up to date.";
  if ("available" in a) return a.available ? "Version " + a.version + " is available." : "No update available.";
  return "Done.";
}

BawabApp.onmessage = function (event) {
  var m = JSON.parse(event.data);
  if (m.t === "back") {
    BawabApp.postMessage(JSON.stringify({ t: "back-result", handled: false }));
    return;
  }
  var done = waiting[m.id];
  delete waiting[m.id];
  if (done) done(m);
};

function button(id, t) {
  document.getElementById(id).onclick = function () {
    send(t, function (a) { document.getElementById("status").textContent = describe(a); });
  };
}

button("check", "update-check");
button("update", "update-install");
button("bio", "bio");

send("hello", function (a) {
  document.getElementById("version").textContent = "Version " + a.version;
  document.getElementById("bio").hidden = !a.bio;
});
