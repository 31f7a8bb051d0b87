// DOM helpers of the page overlay's scripts.

// The element's position on the page, {x, y}.
function domPosition(element) {
  var x = 0, y = 0;
  for (var e = element; e != null; e = e.offsetParent) {
    x += e.offsetLeft;
    y += e.offsetTop;
  }
  return {x: x, y: y};
}

function domShow(element, visible) {
  if (element != null) {
    element.style.display = visible ? "" : "none";
  }
}
