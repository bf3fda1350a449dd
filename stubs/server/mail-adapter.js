// Stand-in for the mail service: nothing is sent; each mail is logged and kept in memory.
const sent = [];
module.exports = {
  sent,
  sendMail(mail) {
    sent.push(Object.assign({ at: new Date().toISOString() }, mail));
    console.log('[mail] to=%s subject=%s\n%s', mail.to, mail.subject, mail.text);
    return Promise.resolve();
  },
};
