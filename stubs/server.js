// A small working stand-in for the wallet server, which is not in this repo. It answers the two
// endpoints the Android side calls, GET /api/widget (widget/Api.java) and POST /api/notifications
// (notify/Outbox.java), from a JSON data file, on 127.0.0.1 only.
// Usage: node stubs/server.js PORT DATA_FILE
'use strict';
const http = require('http');
const fs = require('fs');

const [port, file] = process.argv.slice(2);
const data = JSON.parse(fs.readFileSync(file, 'utf8'));
// Captured notifications, each a record awaiting review.
const review = [];

const sum = records => records.reduce((total, record) => total + record.amount, 0);

function summary(from, to) {
  const month = data.records.filter(record => {
    const at = Date.parse(record.time);
    return at >= from && at < to;
  });
  const answer = {
    spent: sum(month),
    balance: data.opening_balance - sum(data.records),
    budgets: data.budgets.map(budget => ({
      name: budget.name,
      amount: budget.amount,
      spent: sum(month.filter(record => record.budget === budget.name)),
    })),
    review_count: review.length,
    currency: data.currency,
    currency_exponent: data.currency_exponent,
  };
  if (data.budget != null) answer.budget = { amount: data.budget };
  return answer;
}

http.createServer((req, res) => {
  const send = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.headers.authorization !== 'Bearer ' + data.session) return send(401, { error: 'not signed in' });

  if (req.method === 'GET' && url.pathname === '/api/widget') {
    const from = Date.parse(url.searchParams.get('from'));
    const to = Date.parse(url.searchParams.get('to'));
    if (isNaN(from) || isNaN(to)) return send(400, { error: 'from and to must be RFC 3339 times' });
    return send(200, summary(from, to));
  }
  if (req.method === 'POST' && url.pathname === '/api/notifications') {
    let body = '';
    req.on('data', chunk => { body += chunk; });
    req.on('end', () => {
      let notifications;
      try { notifications = JSON.parse(body).notifications; } catch (e) { /* answered below */ }
      if (!Array.isArray(notifications)) return send(400, { error: 'notifications must be a list' });
      for (const notification of notifications) {
        review.push(notification);
        console.log('notification ' + JSON.stringify(notification));
      }
      send(201, { received: notifications.length });
    });
    return;
  }
  send(404, { error: 'not found' });
}).listen(Number(port), '127.0.0.1', () => console.log(`wallet server stand-in on http://127.0.0.1:${port}`));
