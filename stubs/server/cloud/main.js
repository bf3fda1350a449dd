// Stand-in for HungrySD's own cloud code (the shop's server logic): hours, menu day, orders, cards, mail.
const clock = require('./clock');
const billing = require('./billing');

const ZONE = 'America/Los_Angeles';
const CLOSE_HOUR = 11; // weekdays: ordering closes at 11:00 (pickup starts)
const OPEN_HOUR = 14;  // weekdays: ordering reopens at 14:00 (pickup ends)
const DAYS = ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];
const MASTER = { useMasterKey: true };

const pad = (n) => String(n).padStart(2, '0');
const hourText = (h) => `${h % 12 || 12}:00 ${h < 12 ? 'AM' : 'PM'}`;

// Wall-clock parts of a Date in the shop's zone.
function local(date) {
  const parts = {};
  new Intl.DateTimeFormat('en-US', {
    timeZone: ZONE, hourCycle: 'h23', weekday: 'long',
    year: 'numeric', month: '2-digit', day: '2-digit', hour: '2-digit', minute: '2-digit', second: '2-digit',
  }).formatToParts(date).forEach((p) => { parts[p.type] = p.value; });
  return {
    date: `${parts.year}-${parts.month}-${parts.day}`,
    time: `${parts.hour}:${parts.minute}:${parts.second}`,
    hour: Number(parts.hour),
    dow: DAYS.indexOf(parts.weekday),
  };
}
const stamp = (date) => { const l = local(date); return `${l.date} ${l.time}`; };

// The one hours rule: weekdays closed CLOSE_HOUR..OPEN_HOUR-1, weekends open; menu day is today
// before OPEN_HOUR on a weekday, otherwise the next weekday.
function hours(date) {
  const l = local(date);
  const weekday = l.dow >= 1 && l.dow <= 5;
  const isOpen = !weekday || l.hour < CLOSE_HOUR || l.hour >= OPEN_HOUR;
  let dow = l.dow;
  if (!weekday || l.hour >= OPEN_HOUR) {
    do { dow = (dow + 1) % 7; } while (dow === 0 || dow === 6);
  }
  return { isOpen, day: DAYS[dow] };
}

function requireMaster(request) {
  if (!request.master) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Master key required');
}

function compareVersions(a, b) {
  const x = String(a).split('.').map((s) => parseInt(s, 10) || 0);
  const y = String(b).split('.').map((s) => parseInt(s, 10) || 0);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    const d = (x[i] || 0) - (y[i] || 0);
    if (d) return d;
  }
  return 0;
}

Parse.Cloud.define('setTestClock', (request) => {
  requireMaster(request);
  const t = clock.set(request.params.time);
  return stamp(t);
});

Parse.Cloud.define('setBillingPaid', (request) => {
  requireMaster(request);
  return billing.setPaid(request.params.paid);
});

Parse.Cloud.define('getServerTime', () => stamp(clock.now()));

Parse.Cloud.define('isHoliday', async () => {
  const today = local(clock.now()).date;
  const holiday = await new Parse.Query('Holiday').equalTo('date', today).first(MASTER);
  return { isHoliday: !!holiday, note: holiday ? String(holiday.get('note') || '') : '' };
});

Parse.Cloud.define('getDayForMenuQuery', () => {
  const now = clock.now();
  const h = hours(now);
  return {
    day: h.day,
    note: `${h.day.toUpperCase()}'S MENU`,
    timestamp: stamp(now),
    isOpen: h.isOpen,
    message: h.isOpen
      ? `Order by ${hourText(CLOSE_HOUR)} for pickup on ${h.day}`
      : `Ordering reopens at ${hourText(OPEN_HOUR)}`,
  };
});

Parse.Cloud.define('updateRequired', async (request) => {
  const versions = await new Parse.Query('Version').equalTo('platform', 'android').find(MASTER);
  let newest = null;
  versions.forEach((v) => {
    const s = v.get('version');
    if (s && (newest === null || compareVersions(s, newest) > 0)) newest = s;
  });
  const sent = request.params.version;
  return { recommendUpdate: newest !== null && !!sent && compareVersions(newest, sent) > 0 };
});

Parse.Cloud.define('getOrderInf', () => ({
  placeTime: `${hourText(OPEN_HOUR)} - ${hourText(CLOSE_HOUR)}`,
  placeDate: `From ${hourText(OPEN_HOUR)} the day before until ${hourText(CLOSE_HOUR)} on pickup day; open all weekend`,
  pickTime: `${hourText(CLOSE_HOUR)} - ${hourText(OPEN_HOUR)}`,
  pickDate: 'Monday - Friday',
}));

Parse.Cloud.define('SendEmail', async (request) => {
  const { from, to, subject, body } = request.params;
  const msg = new Parse.Object('Message');
  msg.set({ from: from || '', to: to || '', subject: subject || '', body: body || '', sentAt: clock.now() });
  if (request.user) msg.set('user', request.user.id);
  msg.setACL(new Parse.ACL());
  await msg.save(null, MASTER);
  return true;
});

async function newOrderId(now) {
  const l = local(now);
  const alphabet = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  for (;;) {
    let id = l.date.slice(5).replace('-', '') + '-';
    for (let i = 0; i < 4; i++) id += alphabet[Math.floor(Math.random() * alphabet.length)];
    if (!(await new Parse.Query('Order').equalTo('orderID', id).first(MASTER))) return id;
  }
}

Parse.Cloud.define('processOrder_android', async (request) => {
  const p = request.params;
  let details = p.orderDetails;
  try {
    if (typeof details === 'string') details = JSON.parse(details);
  } catch (e) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'orderDetails is not valid JSON');
  }
  if (!Array.isArray(details) || details.length === 0) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'The order is empty');
  }
  const userId = p.user || (request.user && request.user.id);
  if (!userId) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'No user for this order');

  // Quantity wanted per dish name.
  const wanted = new Map();
  details.forEach((d) => wanted.set(d.dishName, (wanted.get(d.dishName) || 0) + Number(d.dishQty || 0)));
  const dishes = await new Parse.Query('Dish').containedIn('name', [...wanted.keys()]).limit(1000).find(MASTER);
  const byName = new Map(dishes.map((d) => [d.get('name'), d]));
  const outOfStock = [...wanted.keys()].filter((name) => {
    const dish = byName.get(name);
    return !dish || Number(dish.get('remaining') || 0) < wanted.get(name);
  });
  if (outOfStock.length) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, JSON.stringify(outOfStock));

  const total = Number(p.total);
  // The app's user object may not hold the customer id that SaveCard made: the server's copy does.
  const customerId = p.customerId || (request.user && request.user.get('customerId'));
  try {
    billing.charge({ amount: total, token: p.token, customerId, description: `HungrySD order for ${userId}` });
  } catch (e) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, e.message);
  }

  for (const [name, qty] of wanted) {
    const dish = byName.get(name);
    dish.increment('remaining', -qty);
    await dish.save(null, MASTER);
  }

  const now = clock.now();
  const order = new Parse.Object('Order');
  order.set({
    orderID: await newOrderId(now),
    orderTime: now,
    orderStatus: 'pending',
    orderDetails: details.map((d) => ({ dishName: d.dishName, dishQty: Number(d.dishQty), dishUnitPrice: Number(d.dishUnitPrice) })),
    subtotal: Number(p.subtotal),
    tax: Number(p.tax),
    total,
    orderLocation: String(p.orderLocation || ''),
    user: userId,
    phone: String(p.phone || ''),
    name: String(p.name || ''),
  });
  const acl = new Parse.ACL();
  acl.setReadAccess(userId, true);
  order.setACL(acl);
  await order.save(null, MASTER);
  return true;
});

Parse.Cloud.define('SaveCard', async (request) => {
  const { token } = request.params;
  let customerId = request.params.customerId || (request.user && request.user.get('customerId'));
  if (!token) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'No card token');
  if (!customerId) {
    if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Log in to save a card');
    customerId = billing.newCustomerId();
    request.user.set('customerId', customerId);
    await request.user.save(null, MASTER);
  }
  billing.saveCard(customerId, token);
  return true;
});

Parse.Cloud.define('ForgetCard', (request) => {
  const customerId = request.params.customerId || (request.user && request.user.get('customerId'));
  if (customerId) billing.forgetCard(customerId);
  return true;
});

// Postgres rejects equality on an Array column; ask for "contains" instead.
Parse.Cloud.beforeFind('Dish', (request) => {
  const where = request.query._where || {};
  const v = where.available_days;
  if (v !== undefined && v !== null && typeof v !== 'object') where.available_days = { $all: [v] };
  return request.query;
});
