// Seeds the HungrySD demo data through the REST API with the master key; skips what is already there.
const zlib = require('zlib');

const URL = 'http://127.0.0.1:1337/parse';
const HEADERS = { 'X-Parse-Application-Id': 'hungrysd', 'X-Parse-Master-Key': 'hungrysd-master-key' };

async function api(method, path, body, contentType = 'application/json') {
  const res = await fetch(URL + path, {
    method,
    headers: { ...HEADERS, 'Content-Type': contentType },
    body: body === undefined ? undefined : contentType === 'application/json' ? JSON.stringify(body) : body,
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}

// A 16x16 PNG of one colour.
function png([r, g, b]) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const c = Buffer.alloc(4); c.writeUInt32BE(zlib.crc32(td));
    return Buffer.concat([len, td, c]);
  };
  const size = 16;
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill([r, g, b]).flat())]);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0)),
  ]);
}

const READ_ONLY = {
  find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: {}, update: {}, delete: {}, addField: {}, protectedFields: { '*': [] },
};
const MASTER_ONLY = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: { '*': [] } };
const T = (type) => ({ type });
const SCHEMAS = {
  Dish: [READ_ONLY, { name: T('String'), chineseName: T('String'), price: T('Number'), providedBy: T('String'), type: T('String'),
    description: T('String'), spicyLevel: T('Number'), remaining: T('Number'), image: T('File'), available_days: T('Array'), Ranking: T('Number') }],
  ServiceLocation: [READ_ONLY, { description: T('String'), geo_point: T('GeoPoint') }],
  Version: [READ_ONLY, { platform: T('String'), version: T('String') }],
  Holiday: [READ_ONLY, { date: T('String'), note: T('String') }],
  // Orders are written by cloud code only; each is readable through its ACL by its user.
  Order: [READ_ONLY, { orderID: T('String'), orderTime: T('Date'), orderStatus: T('String'), orderDetails: T('Array'),
    subtotal: T('Number'), tax: T('Number'), total: T('Number'), orderLocation: T('String'), user: T('String'),
    phone: T('String'), name: T('String'), driverPhone: T('String') }],
  Message: [MASTER_ONLY, { from: T('String'), to: T('String'), subject: T('String'), body: T('String'), user: T('String'), sentAt: T('Date') }],
};

const ALL = ['Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday'];
const DISHES = [
  ['Kung Pao Chicken Rice', '宫保鸡丁饭', 9.99, 'Golden Dragon Kitchen', 'rice', 'Diced chicken, peanuts and dried chilies over steamed rice.', 2, 100, ALL, [200, 60, 40]],
  ['Mapo Tofu Rice', '麻婆豆腐饭', 8.99, 'Sichuan House', 'rice', 'Silken tofu and minced pork in Sichuan pepper sauce over rice.', 3, 100, ALL, [180, 30, 30]],
  ['BBQ Pork Rice', '叉烧饭', 9.49, 'Canton Garden', 'rice', 'Cantonese char siu with greens and rice.', 0, 0, ALL, [190, 90, 60]],
  ['Beef Noodle Soup', '红烧牛肉面', 10.99, 'Taipei Noodle Bar', 'noodle', 'Braised beef shank in rich broth with hand-pulled noodles.', 1, 100, ALL, [150, 80, 40]],
  ['Dan Dan Noodles', '担担面', 9.49, 'Sichuan House', 'noodle', 'Noodles with spicy sesame sauce and minced pork.', 2, 100, ['Monday', 'Wednesday', 'Friday'], [210, 120, 50]],
  ['Shrimp Chow Mein', '虾仁炒面', 10.49, 'Canton Garden', 'noodle', 'Pan-fried egg noodles with shrimp and vegetables.', 0, 100, ALL, [230, 170, 90]],
  ['Boba Milk Tea', '珍珠奶茶', 4.5, 'Tea Time SD', 'drink', 'Black milk tea with tapioca pearls.', 0, 100, ALL, [200, 170, 130]],
  ['Iced Lemon Tea', '冻柠茶', 3.5, 'Tea Time SD', 'drink', 'Hong Kong style iced tea with fresh lemon.', 0, 100, ALL, [230, 200, 60]],
  ['Pork Dumplings', '猪肉水饺', 6.99, 'Golden Dragon Kitchen', 'other', 'Eight boiled pork and cabbage dumplings.', 0, 100, ALL, [240, 230, 210]],
  ['Spring Rolls', '春卷', 4.99, 'Canton Garden', 'other', 'Three crispy vegetable spring rolls.', 0, 100, ['Tuesday', 'Thursday'], [220, 160, 60]],
];
const LOCATIONS = [
  ['UTC Office Park - 4250 Executive Square', 32.8726, -117.2112],
  ['Sorrento Valley - 10180 Telesis Court', 32.9010, -117.2236],
  ['Downtown - 600 B Street', 32.7184, -117.1608],
];

async function seedClass(className, make) {
  const { results } = await api('GET', `/classes/${className}?limit=1&keys=objectId`);
  if (results.length) return console.log(`${className}: already seeded`);
  const objects = await make();
  const ops = objects.map((body) => ({ method: 'POST', path: `/parse/classes/${className}`,
    body: { ACL: { '*': { read: true } }, ...body } }));
  const res = await api('POST', '/batch', { requests: ops });
  const failed = res.filter((r) => r.error);
  if (failed.length) throw new Error(`${className}: ${JSON.stringify(failed)}`);
  console.log(`${className}: ${objects.length} created`);
}

async function main() {
  const existing = new Set((await api('GET', '/schemas')).results.map((s) => s.className));
  for (const [className, [clp, fields]] of Object.entries(SCHEMAS)) {
    if (!existing.has(className)) await api('POST', `/schemas/${className}`, { className, fields, classLevelPermissions: clp });
  }
  await seedClass('Dish', async () => {
    const out = [];
    for (const [i, [name, chineseName, price, providedBy, type, description, spicyLevel, remaining, days, colour]] of DISHES.entries()) {
      const file = await api('POST', `/files/${name.replace(/\W+/g, '_').toLowerCase()}.png`, png(colour), 'image/png');
      out.push({ name, chineseName, price, providedBy, type, description, spicyLevel, remaining,
        image: { __type: 'File', name: file.name, url: file.url }, available_days: days, Ranking: i + 1 });
    }
    return out;
  });
  await seedClass('ServiceLocation', async () => LOCATIONS.map(([description, latitude, longitude]) =>
    ({ description, geo_point: { __type: 'GeoPoint', latitude, longitude } })));
  await seedClass('Version', async () => [{ platform: 'android', version: '1.0.1' }]);
  await seedClass('Holiday', async () => {
    const y = new Date().getFullYear();
    return [y, y + 1].map((year) => ({ date: `${year}-12-25`, note: 'Merry Christmas! HungrySD is closed today.' }));
  });
}

main().catch((e) => { console.error(e.message || e); process.exit(1); });
