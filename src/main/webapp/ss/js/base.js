// The platform's script namespace "wd" (the checkers live in wd.commonValidator).
var wd = window.wd || {};
