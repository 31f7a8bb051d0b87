// Tools of the web analytics pages: the query of the page's own URL.

// The URL with the parameter set to the value (removed when the value is null).
function waSetParameter(url, name, value) {
  var parts = url.split("#")[0].split("?");
  var kept = [];
  if (parts.length > 1) {
    var pairs = parts[1].split("&");
    for (var i = 0; i < pairs.length; i++) {
      if (pairs[i].length > 0 && pairs[i].split("=")[0] != name) {
        kept.push(pairs[i]);
      }
    }
  }
  if (value != null) {
    kept.push(name + "=" + encodeURIComponent(value));
  }
  return parts[0] + (kept.length > 0 ? "?" + kept.join("&") : "");
}
