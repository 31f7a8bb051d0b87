// The page overlay in the browser. Each overlaid link _weba_N-overlaylink has its indicator table
// _weba_N-indicators, placed over the link, and its info table _weba_N-info, shown while the
// pointer is on an indicator (or kept with a click). A click on an overlaid link overlays the
// linked page; the tables of incoming and outgoing pages show 10, 25 or all rows.
var pageOverlaySticky = null;

function pageOverlayInit() {
  for (var n = 1; document.getElementById("_weba_" + n + "-overlaylink") != null; n++) {
    var link = document.getElementById("_weba_" + n + "-overlaylink");
    var indicators = document.getElementById("_weba_" + n + "-indicators");
    if (indicators != null) {
      var at = domPosition(link);
      indicators.style.position = "absolute";
      indicators.style.left = at.x + "px";
      indicators.style.top = (at.y + link.offsetHeight) + "px";
    }
    domShow(document.getElementById("_weba_" + n + "-info"), false);
  }
}

function pageOverlayInfo(id) {
  if (pageOverlaySticky != null) {
    return;
  }
  var info = document.getElementById(id + "-info");
  var indicators = document.getElementById(id + "-indicators");
  if (info != null) {
    info.style.position = "absolute";
    if (indicators != null) {
      var at = domPosition(indicators);
      info.style.left = at.x + "px";
      info.style.top = (at.y + indicators.offsetHeight) + "px";
    }
    domShow(info, true);
  }
}

function pageOverlayClearInfo() {
  if (pageOverlaySticky == null) {
    var tables = document.getElementsByTagName("table");
    for (var i = 0; i < tables.length; i++) {
      if (/-info$/.test(tables[i].id)) {
        domShow(tables[i], false);
      }
    }
  }
}

function pageOverlayStick(id) {
  var sticky = pageOverlaySticky == id ? null : id;
  pageOverlaySticky = null;
  pageOverlayClearInfo();
  pageOverlayInfo(id);
  pageOverlaySticky = sticky;
}

function showInfo(id) {
  pageOverlayInfo(id);
}

function clearInfo() {
  pageOverlayClearInfo();
}

// The overlay of another page of the web mart, in this window or a new one.
function overlayUrl(sk) {
  return waSetParameter(waSetParameter(window.location.href, "url", null), "page", sk);
}

function overlay(sk) {
  window.location.href = overlayUrl(sk);
}

function overlay_nw(sk) {
  window.open(overlayUrl(sk));
}

function inChanged(count) {
  window.location.href = waSetParameter(waSetParameter(window.location.href, "incoming", "true"), "count", count);
}

function outChanged(count) {
  window.location.href = waSetParameter(waSetParameter(window.location.href, "outgoing", "true"), "count", count);
}
