// Server clock: the real time, shifted by an offset while a test has set it (setTestClock).
let offsetMs = 0;

function now() { return new Date(Date.now() + offsetMs); }
function set(iso) {
  if (iso === undefined || iso === null || iso === '') { offsetMs = 0; return now(); }
  const t = new Date(iso);
  if (isNaN(t.getTime())) throw new Error('Invalid time: ' + iso);
  offsetMs = t.getTime() - Date.now();
  return now();
}

module.exports = { now, set };
