/*
 * Security Auditor gateway pages: Configuration (SecurityAuditorPage) and Reports
 * (SecurityAuditorReportsPage). Plain React, no build step; the gateway supplies React.
 */
(function (root, factory) {
  if (typeof define === 'function' && define.amd) {
    define(['react'], factory);
  } else {
    root.SecurityAuditorWebUi = factory(root.React);
  }
}(this, function (React) {
  'use strict';

  var h = React.createElement;
  var BASE = '/data/securityauditor/';

  /** Calls a route; resolves to its JSON, rejects with its error text. */
  function api(path, body) {
    var options = body === undefined ? {} : {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify(body)
    };
    return fetch(BASE + path, options).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (json) {
        if (!response.ok || json.ok === false) {
          throw new Error(json.error || json.message || ('HTTP ' + response.status));
        }
        return json;
      });
    });
  }

  function useForm(initial) {
    var state = React.useState(initial);
    return [state[0], function (key, value) {
      state[1](function (previous) {
        var next = Object.assign({}, previous);
        next[key] = value;
        return next;
      });
    }, state[1]];
  }

  function field(label, input) {
    return h('label', { style: { display: 'block', margin: '6px 0' } }, h('span', { style: { display: 'inline-block', width: 240 } }, label), input);
  }

  function text(form, set, key, type) {
    return h('input', { type: type || 'text', name: key, value: form[key] || '', onChange: function (e) { set(key, e.target.value); } });
  }

  function check(form, set, key) {
    return h('input', { type: 'checkbox', name: key, checked: form[key] === 'true' || form[key] === true,
      onChange: function (e) { set(key, e.target.checked ? 'true' : 'false'); } });
  }

  function select(form, set, key, values) {
    return h('select', { name: key, value: form[key] || values[0], onChange: function (e) { set(key, e.target.value); } },
      values.map(function (v) { return h('option', { key: v, value: v }, v); }));
  }

  function area(form, set, key) {
    return h('textarea', { name: key, rows: 5, cols: 80, value: form[key] || '', onChange: function (e) { set(key, e.target.value); } });
  }

  function result(value) {
    if (!value) {
      return null;
    }
    return h('pre', { className: value.error ? 'error' : 'result', style: { color: value.error ? 'darkred' : 'darkgreen' } },
      value.error ? 'Error: ' + value.error : JSON.stringify(value.data, null, 2));
  }

  function run(promise, setResult) {
    return promise.then(function (data) { setResult({ data: data }); return data; },
      function (error) { setResult({ error: error.message }); });
  }

  function parseJson(raw, what) {
    try {
      return JSON.parse(raw || '[]');
    } catch (e) {
      throw new Error(what + ' is not valid JSON: ' + e.message);
    }
  }

  function table(rows, columns, onPick) {
    rows = rows || [];
    return h('table', { border: 1, cellPadding: 3, style: { borderCollapse: 'collapse', margin: '6px 0' } },
      h('thead', null, h('tr', null, columns.map(function (c) { return h('th', { key: c }, c); }))),
      h('tbody', null, rows.length === 0
        ? h('tr', null, h('td', { colSpan: columns.length }, 'No rows.'))
        : rows.map(function (row, i) {
          return h('tr', { key: i }, columns.map(function (c) {
            var value = Array.isArray(row[c]) ? row[c].join(', ') : String(row[c] === undefined || row[c] === null ? '' : row[c]);
            var user = c === 'actor' || c === 'username';
            return h('td', { key: c }, user && onPick && value
              ? h('a', { href: '#', onClick: function (e) { e.preventDefault(); onPick(value); } }, value) : value);
          }));
        })));
  }

  function settingsForm(settings) {
    return {
      eligibleUsers: settings.eligibleUsers,
      privilegedRoles: settings.privilegedRoles,
      privilegeEscalationEnforcementMode: settings.privilegeEscalationEnforcementMode,
      notificationOptions: JSON.stringify(settings.notificationOptions || [], null, 2),
      retentionValue: settings.retentionValue,
      retentionUnit: settings.retentionUnit,
      pruningEnabled: settings.pruningEnabled,
      pruningExportZipEnabled: settings.pruningExportZipEnabled,
      pruningExportZipPassword: '',
      pruningExportZipPasswordSet: settings.pruningExportZipPasswordSet,
      anonymizePii: settings.anonymizePii,
      moduleVersion: settings.moduleVersion
    };
  }

  function SecurityAuditorPage() {
    var settings = useForm({});
    var form = settings[0], set = settings[1], replace = settings[2];
    var saved = React.useState(null);
    var health = React.useState(null);
    var pruning = React.useState(null);
    var dbState = React.useState(null);
    var rotate = useForm({ autoGenerate: 'true', newPassword: '' });
    var rotated = React.useState(null);

    function loadStatus() {
      run(api('health'), health[1]);
      run(api('pruning-status'), pruning[1]);
      run(api('db-password/state'), dbState[1]);
    }

    React.useEffect(function () {
      api('settings').then(function (json) { replace(settingsForm(json.settings)); },
        function (error) { saved[1]({ error: error.message }); });
      loadStatus();
    }, []);

    function save(e) {
      e.preventDefault();
      var body;
      try {
        body = Object.assign({}, form, { notificationOptions: parseJson(form.notificationOptions, 'Notification options') });
      } catch (error) {
        saved[1]({ error: error.message });
        return;
      }
      delete body.pruningExportZipPasswordSet;
      delete body.moduleVersion;
      run(api('settings', body), saved[1]).then(function (json) {
        if (json) {
          replace(settingsForm(json.settings));
        }
      });
    }

    function rotatePassword(e) {
      e.preventDefault();
      run(api('db-password/change', { autoGenerate: rotate[0].autoGenerate === 'true', newPassword: rotate[0].newPassword }), rotated[1])
        .then(loadStatus);
    }

    return h('div', { className: 'security-auditor-configuration' },
      h('h2', null, 'Security Auditor Configuration'),
      h('p', null, 'Module version: ' + (form.moduleVersion || '')),
      h('form', { id: 'settings-form', onSubmit: save },
        h('h3', null, 'Privilege escalation'),
        field('Eligible users (comma separated)', text(form, set, 'eligibleUsers')),
        field('Privileged roles (comma separated)', text(form, set, 'privilegedRoles')),
        field('Enforcement mode', select(form, set, 'privilegeEscalationEnforcementMode',
          ['notify_only', 'terminate_sessions', 'remove_roles', 'remove_roles_and_terminate'])),
        field('Notification options (JSON rows: type, target, label, enabled)', area(form, set, 'notificationOptions')),
        h('h3', null, 'Pruning'),
        field('Retention', h('span', null, text(form, set, 'retentionValue', 'number'),
          select(form, set, 'retentionUnit', ['day', 'week', 'month', 'year']))),
        field('Pruning enabled', check(form, set, 'pruningEnabled')),
        field('Pre-prune ZIP export enabled', check(form, set, 'pruningExportZipEnabled')),
        field('ZIP password (' + (form.pruningExportZipPasswordSet ? 'set; blank keeps it' : 'not set') + ')',
          text(form, set, 'pruningExportZipPassword', 'password')),
        h('h3', null, 'Privacy'),
        field('Anonymize PII', check(form, set, 'anonymizePii')),
        h('button', { type: 'submit' }, 'Save')),
      result(saved[0]),
      h('h3', null, 'Database health'), result(health[0]),
      h('h3', null, 'Pruning status'), result(pruning[0]),
      h('h3', null, 'Database password'), result(dbState[0]),
      h('form', { id: 'rotate-form', onSubmit: rotatePassword },
        field('Generate a password', check(rotate[0], rotate[1], 'autoGenerate')),
        field('New password', text(rotate[0], rotate[1], 'newPassword', 'password')),
        h('button', { type: 'submit' }, 'Rotate')),
      result(rotated[0]));
  }

  var REPORT_TYPES = ['sessions', 'resource_modifications', 'user_access', 'all_activity'];

  function SecurityAuditorReportsPage() {
    var limit = React.useState('100');
    var overview = React.useState(null);
    var details = React.useState(null);
    var reporting = useForm({});
    var reportingSaved = React.useState(null);
    var send = useForm({ reportType: 'sessions', deliveryType: 'LOG', target: '', label: 'Manual send', reportLimit: '200' });
    var sent = React.useState(null);

    function loadOverview() {
      run(api('overview?limit=' + encodeURIComponent(limit[0])), overview[1]);
    }

    function reportingForm(settings) {
      return Object.assign({}, settings, { reportDeliveryOptions: JSON.stringify(settings.reportDeliveryOptions || [], null, 2) });
    }

    React.useEffect(function () {
      loadOverview();
      api('reporting-settings').then(function (json) { reporting[2](reportingForm(json.settings)); },
        function (error) { reportingSaved[1]({ error: error.message }); });
    }, []);

    function pickUser(user) {
      run(api('user-details?user=' + encodeURIComponent(user)), details[1]);
    }

    function saveReporting(e) {
      e.preventDefault();
      var body;
      try {
        body = Object.assign({}, reporting[0], { reportDeliveryOptions: parseJson(reporting[0].reportDeliveryOptions, 'Delivery rows') });
      } catch (error) {
        reportingSaved[1]({ error: error.message });
        return;
      }
      run(api('reporting-settings', body), reportingSaved[1]).then(function (json) {
        if (json) {
          reporting[2](reportingForm(json.settings));
        }
      });
    }

    function sendNow(e) {
      e.preventDefault();
      run(api('reports/send-now', send[0]), sent[1]);
    }

    var data = overview[0] && overview[0].data;
    var user = details[0] && details[0].data;
    return h('div', { className: 'security-auditor-reports' },
      h('h2', null, 'Security Auditor Reports'),
      h('form', { onSubmit: function (e) { e.preventDefault(); loadOverview(); } },
        field('Rows per list', h('input', { type: 'number', value: limit[0], onChange: function (e) { limit[1](e.target.value); } })),
        h('button', { type: 'submit' }, 'Refresh')),
      overview[0] && overview[0].error ? result(overview[0]) : null,
      data ? h('div', null,
        h('p', null, 'Gateway: ' + data.gatewayName + ' | module ' + data.moduleVersion + ' | database ' + (data.dbInitialized ? 'ready' : 'not initialized')),
        h('h3', null, 'Sessions'),
        table(data.sessions, ['eventTime', 'actor', 'action', 'systemType', 'scope', 'project', 'remoteAddr', 'sessionId'], pickUser),
        h('h3', null, 'Resource changes'),
        table(data.resourceChanges, ['eventTime', 'actor', 'action', 'project', 'resourcePath'], pickUser),
        h('h3', null, 'User access'),
        table(data.userAccess, ['username', 'sourceType', 'userSource', 'roles', 'ips', 'firstLoginAt', 'lastLoginAt', 'loginCount'], pickUser)) : null,
      details[0] && details[0].error ? result(details[0]) : null,
      user ? h('div', { className: 'user-details' },
        h('h3', null, 'User ' + user.user),
        table([user.profile], ['username', 'pseudonym', 'userSource', 'sourceType', 'roles', 'lastRemoteAddr', 'lastLoginAt', 'loginCount']),
        table(user.sessions, ['eventTime', 'action', 'scope', 'project', 'remoteAddr']),
        table(user.resourceChanges, ['eventTime', 'action', 'project', 'resourcePath'])) : null,
      h('h3', null, 'Scheduled reports'),
      h('form', { id: 'reporting-form', onSubmit: saveReporting },
        field('Reports enabled', check(reporting[0], reporting[1], 'reportsEnabled')),
        field('Interval', h('span', null, text(reporting[0], reporting[1], 'reportsIntervalValue', 'number'),
          select(reporting[0], reporting[1], 'reportsIntervalUnit', ['minute', 'hour', 'day', 'week', 'month', 'year']))),
        field('Report type', select(reporting[0], reporting[1], 'reportsType', REPORT_TYPES)),
        field('Delivery rows (JSON)', area(reporting[0], reporting[1], 'reportDeliveryOptions')),
        h('button', { type: 'submit' }, 'Save')),
      result(reportingSaved[0]),
      h('h3', null, 'Send now'),
      h('form', { id: 'send-form', onSubmit: sendNow },
        field('Report type', select(send[0], send[1], 'reportType', REPORT_TYPES)),
        field('Delivery type', select(send[0], send[1], 'deliveryType', ['LOG', 'EMAIL', 'WEBHOOK', 'WEBSOCKET', 'FTP'])),
        field('Target', text(send[0], send[1], 'target')),
        field('Label', text(send[0], send[1], 'label')),
        field('Row limit (0 = all)', text(send[0], send[1], 'reportLimit', 'number')),
        h('button', { type: 'submit' }, 'Send now')),
      result(sent[0]));
  }

  return { SecurityAuditorPage: SecurityAuditorPage, SecurityAuditorReportsPage: SecurityAuditorReportsPage };
}));
