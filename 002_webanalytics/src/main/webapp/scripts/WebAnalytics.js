// Scripts of the web analytics pages that are not overlaid pages (the overlay's error page): the
// page's web application context, read from the script's own address.
var waContext = (function () {
  var scripts = document.getElementsByTagName("script");
  var src = scripts[scripts.length - 1].src;
  return src.substring(0, src.lastIndexOf("/scripts/"));
})();
