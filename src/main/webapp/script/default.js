// The functions that the pages call from their links (javascript:...) and their onSubmit checks.

// ---- navigation ----

function go(url) {
  window.location.href = url;
}

function addLockerToFavorite(lockerid) {
  var name = prompt("Name of this favorite:", "");
  if (name) {
    go("favorites?action=add&lockerid=" + encodeURIComponent(lockerid) +
       "&name=" + encodeURIComponent(name));
  }
}

// no lockerid here: the favorites handler would keep the locker instead of the file
function addFileToFavorite(lockerid, fileid) {
  var name = prompt("Name of this favorite:", "");
  if (name) {
    go("favorites?action=add&fileid=" + encodeURIComponent(fileid) +
       "&name=" + encodeURIComponent(name));
  }
}

function renameFavor(path) {
  var name = prompt("New name of this favorite:", "");
  if (name) {
    go("favorites?action=rename&resourcePath=" + encodeURIComponent(path) +
       "&name=" + encodeURIComponent(name));
  }
}

function sendMessage(lockerid, fileid) {
  go("files?action=message&fileid=" + encodeURIComponent(fileid) +
     "&lockerid=" + encodeURIComponent(lockerid));
}

function fileBulletin(fileid) {
  go("bulletin?action=list&fileid=" + encodeURIComponent(fileid));
}

function lockerBulletin(lockerid) {
  go("bulletin?action=list&lockerid=" + encodeURIComponent(lockerid));
}

function versions(lockerid, fileid) {
  go("versions?action=list&fileid=" + encodeURIComponent(fileid) +
     "&lockerid=" + encodeURIComponent(lockerid));
}

function fileDeletionConfirmation(lockerid, fileid) {
  if (confirm("Delete this file?")) {
    go("files?action=delete&fileid=" + encodeURIComponent(fileid) +
       "&lockerid=" + encodeURIComponent(lockerid));
  }
}

function lockerDeletionConfirmation(lockerid) {
  if (confirm("Delete this locker?")) {
    go("lockers?action=delete&lockerid=" + encodeURIComponent(lockerid));
  }
}

function changLockerQuota(lockerid) {
  var size = prompt("Change the quota of this locker by (KB, e.g. 100 or -100):", "");
  if (size == null) return;
  if (!isWholeNumber(size)) {
    alert("Please enter a whole number of KB.");
    return;
  }
  go("lockers?action=expand&lockerid=" + encodeURIComponent(lockerid) +
     "&addSize=" + encodeURIComponent(trim(size)));
}

// ---- form checks ----

function trim(s) {
  return String(s).replace(/^\s+|\s+$/g, "");
}

function isWholeNumber(s) {
  return /^[-+]?\d+$/.test(trim(s));
}

// true when the field is missing or holds only blanks
function isEmpty(field) {
  return !field || trim(field.value) == "";
}

function required(field, what) {
  if (isEmpty(field)) {
    alert("Please enter " + what + ".");
    if (field && field.focus) field.focus();
    return false;
  }
  return true;
}

// the value of the chosen radio button of a group (one button, several or none), or null
function radioValue(radios) {
  if (!radios) return null;
  if (radios.length === undefined) return radios.checked ? radios.value : null;
  for (var i = 0; i < radios.length; i++) {
    if (radios[i].checked) return radios[i].value;
  }
  return null;
}

function checkIfRadioSelected(radios) {
  if (radioValue(radios) == null) {
    alert("Please select one first.");
    return false;
  }
  return true;
}

function validateCreateLockerForm(form) {
  if (!required(form.lockername, "a locker name") || !required(form.quota, "a quota")) return false;
  if (!isWholeNumber(form.quota.value)) {
    alert("The quota must be a whole number of KB.");
    return false;
  }
  return true;
}

function validateUploadForm(form) {
  return required(form.browsedfile, "the file to upload");
}

function validateAddRuleForm(form) {
  if (!required(form.domain, "an e-mail address or domain") || !required(form.quota, "a quota")) return false;
  if (!isWholeNumber(form.quota.value)) {
    alert("The quota must be a whole number.");
    return false;
  }
  return true;
}

function validateAddPassForm(form) {
  if (!required(form.password, "a password")) return false;
  if (form.password.value != form.password2.value) {
    alert("The two passwords differ.");
    return false;
  }
  return true;
}

function validateSendMessageForm(form) {
  if (!form.receiver || form.receiver.selectedIndex < 0) {
    alert("Please choose who receives the message.");
    return false;
  }
  return required(form.subject, "a subject");
}

function validatePostForm(form) {
  return required(form.subject, "a subject");
}

function validateNameForm(field) {
  return required(field, "a name");
}

function validateSearchForm(form) {
  var crit = radioValue(form.Criteria);
  if (crit == null) return checkIfRadioSelected(form.Criteria);
  if (crit == "Name" && isEmpty(form.FirstName) && isEmpty(form.LastName))
    return required(form.FirstName, "a name");
  if (crit == "Domain") return required(form.Domain, "an e-mail domain");
  if (crit == "Organization") return required(form.Organization, "an organization");
  if (crit == "Location" && isEmpty(form.City) && isEmpty(form.State))
    return required(form.City, "a city or a state");
  return true;
}

function validateSearchByNameForm(form) {
  var type = radioValue(form.Type);
  if (type == null) return checkIfRadioSelected(form.Type);
  if (type == "Alias") return required(form.credentials, "a quickname");
  if (type == "Group") return required(form.groups, "a group");
  return required(form.LastName, "a last name");
}

// the group that a permission goes to: a defined one or a new one
function validateGroupChoice(form) {
  var type = radioValue(form.nameType);
  if (type == null) return checkIfRadioSelected(form.nameType);
  if (type == "DefinedRole") return required(form.definedRoles, "a group");
  return required(form.newRoles, "the name of the new group");
}

function validateAddLockerPermForm(form) {
  return validateGroupChoice(form);
}

function validateAddFilePermForm(form) {
  return validateGroupChoice(form);
}

function validateAddGroupPermForm(form) {
  return validateGroupChoice(form);
}

function validateAddGroupMemberForm(form) {
  var type = radioValue(form.CredType);
  if (type == null) return checkIfRadioSelected(form.CredType);
  var list = type == "Group" ? form.Group : form.LinkedGroup;
  if (!list || list.selectedIndex < 0) {
    alert("Please select a user or group to add.");
    return false;
  }
  if (type == "LinkedGroup") return required(form.DefinedRole2, "the name of the group to link to");
  return true;
}

function validateAddEmailForm(form) {
  return required(form.email, "an e-mail address");
}
