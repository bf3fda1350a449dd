// Stand-in for the card processor (Stripe): nothing is charged; answers unpaid unless a test set it paid.
const crypto = require('crypto');

let paid = false;
const cards = new Map(); // customerId -> card token
const charges = [];

function setPaid(value) { paid = value === true; return paid; }

function newCustomerId() { return 'cus_' + crypto.randomBytes(7).toString('hex'); }
function saveCard(customerId, token) { cards.set(customerId, token); }
function forgetCard(customerId) { return cards.delete(customerId); }

// Charges amount (dollars) to a card token or a customer's saved card; throws when unpaid.
function charge({ amount, token, customerId, description }) {
  const source = token || (customerId && cards.get(customerId));
  if (!source) throw new Error(customerId ? 'No card on file for this customer' : 'No card given');
  if (!paid) throw new Error('Your card was declined');
  const c = { id: 'ch_' + crypto.randomBytes(7).toString('hex'), amount, source, customerId, description, at: new Date() };
  charges.push(c);
  return c;
}

module.exports = { setPaid, newCustomerId, saveCard, forgetCard, charge, charges };
