"""Stand-in for AWS (Auto Scaling, EC2, CloudWatch, CloudWatch Logs and the EC2 price list).

One HTTPS server keeps the state loaded from a JSON file and computes every answer from it, in the
wire forms the AWS SDK for Java 1.12 reads: the query protocol (XML) for Auto Scaling and EC2,
rpc-v2-cbor for CloudWatch and JSON 1.1 for CloudWatch Logs. GET /state returns the state.

usage: server.py PORT STATE_FILE CERT_FILE KEY_FILE LOG_GROUP LOG_FILE
"""
import datetime
import itertools
import json
import os
import re
import ssl
import sys
import threading
import time
import urllib.parse
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

import cbor

HERE = os.path.dirname(os.path.abspath(__file__))
AUTOSCALING_NS = "http://autoscaling.amazonaws.com/doc/2011-01-01/"
EC2_NS = "http://ec2.amazonaws.com/doc/2016-11-15/"
REGION = "us-east-1"
ACCOUNT = "000000000000"
LOCK = threading.RLock()
IDS = itertools.count(1)


class AwsError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


def now():
    return time.time()


def iso(seconds):
    return datetime.datetime.fromtimestamp(seconds, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def new_id(prefix):
    return "%s-%012x" % (prefix, int(uuid.uuid4().hex[:12], 16) ^ next(IDS))


# ---------------------------------------------------------------- state

class State:
    def __init__(self, path):
        with open(path) as f:
            raw = json.load(f)
        self.launch_configurations = {lc["name"]: lc for lc in raw.get("launchConfigurations", [])}
        self.groups = {g["name"]: g for g in raw.get("groups", [])}
        self.instances = {i["id"]: i for i in raw.get("instances", [])}
        self.policies = raw.get("policies", [])
        self.alarms = {a["name"]: a for a in raw.get("alarms", [])}
        self.spot_prices = raw.get("spotPrices", [])
        for lc in self.launch_configurations.values():
            lc.setdefault("created", now())
        for group in self.groups.values():
            group.setdefault("tags", {})
            group.setdefault("instances", [])
            group.setdefault("suspendedProcesses", [])
            group.setdefault("terminationPolicies", ["Default"])
            group.setdefault("activities", [])
            group.setdefault("created", now())
        for instance in self.instances.values():
            instance["launchTime"] = now() - 60 * instance.pop("minutesSinceLaunch", 0)
            instance.setdefault("state", "running")
            instance.setdefault("lifecycleState", "InService")
            instance.setdefault("tags", {})
            if instance.get("spot"):
                instance.setdefault("spotRequestId", new_id("sir"))
                instance.setdefault("spotStatus", "fulfilled")
        for price in self.spot_prices:
            price.setdefault("time", now())
        for group in self.groups.values():
            if len(group["instances"]) != group["desired"]:
                self.set_capacity(group, group["desired"], "At %s an instance was started in response to a difference "
                                  "between desired and actual capacity." % iso(now()))

    def dump(self):
        instances = []
        for instance in self.instances.values():
            shown = dict(instance, launchTime=iso(instance["launchTime"]))
            shown["minutesSinceLaunch"] = int((now() - instance["launchTime"]) // 60)
            instances.append(shown)
        groups = [dict(g, created=iso(g["created"]), activities=[
            dict(a, start=iso(a["start"]), end=iso(a["end"])) for a in g["activities"]]) for g in self.groups.values()]
        return {
            "launchConfigurations": [dict(lc, created=iso(lc["created"])) for lc in self.launch_configurations.values()],
            "groups": groups,
            "instances": instances,
            "policies": self.policies,
            "alarms": list(self.alarms.values()),
            "spotPrices": [dict(p, time=iso(p["time"])) for p in self.spot_prices],
        }

    def group(self, name):
        if name not in self.groups:
            raise AwsError("ValidationError", "AutoScalingGroup name not found - AutoScalingGroup '%s' not found" % name)
        return self.groups[name]

    def launch_configuration(self, name):
        if name not in self.launch_configurations:
            raise AwsError("ValidationError", "Launch configuration name not found - Launch configuration %s not found" % name)
        return self.launch_configurations[name]

    def set_capacity(self, group, desired, cause):
        """Launches or terminates instances until the group holds desired ones, as AWS does."""
        old = group["desired"]
        group["desired"] = desired
        lc = self.launch_configurations.get(group.get("launchConfiguration"))
        reason = ("At %s a user request update of AutoScalingGroup constraints to min: %d, max: %d, desired: %d "
                  "changing the desired capacity from %d to %d.") % (iso(now()), group["min"], group["max"], desired, old, desired)
        while len(group["instances"]) < desired:
            zones = group.get("zones") or ["%sa" % REGION]
            zone = zones[len(group["instances"]) % len(zones)]
            instance = {"id": new_id("i"), "zone": zone, "spot": bool(lc and lc.get("spotPrice")),
                        "launchTime": now(), "state": "running", "lifecycleState": "InService", "tags": {},
                        "instanceType": lc["instanceType"] if lc else None}
            if instance["spot"]:
                instance.update(spotRequestId=new_id("sir"), spotStatus="fulfilled", spotPrice=lc["spotPrice"])
            self.instances[instance["id"]] = instance
            group["instances"].append(instance["id"])
            self.activity(group, "Launching a new EC2 instance: %s" % instance["id"], cause or reason)
        while len(group["instances"]) > desired:
            self.terminate(group, self.to_terminate(group), cause or reason)

    def to_terminate(self, group):
        """ClosestToNextInstanceHour picks the instance furthest into its running hour, else the newest goes."""
        if "ClosestToNextInstanceHour" in group["terminationPolicies"]:
            return max(group["instances"], key=lambda i: (now() - self.instances[i]["launchTime"]) % 3600)
        return group["instances"][-1]

    def terminate(self, group, instance_id, cause):
        group["instances"].remove(instance_id)
        instance = self.instances[instance_id]
        instance.update(state="terminated", lifecycleState="Terminated")
        if instance.get("spot") and not instance["spotStatus"].startswith("instance-terminated"):
            instance["spotStatus"] = "instance-terminated-by-user"
        self.activity(group, "Terminating EC2 instance: %s" % instance_id, cause)

    def activity(self, group, description, cause):
        t = now()
        group["activities"].append({"id": str(uuid.uuid4()), "description": description, "cause": cause,
                                    "start": t, "end": t, "status": "Successful"})

    def alarms_of(self, policy_arn):
        return [a for a in self.alarms.values() if policy_arn in a.get("alarmActions", [])]


STATE = None
LOG_GROUP = None
LOG_FILE = None


# ---------------------------------------------------------------- query protocol helpers

def members(params, prefix, sep=".member."):
    """Values of prefix.member.1, prefix.member.2, ... in order."""
    result, n = [], 1
    while (prefix + sep + str(n)) in params:
        result.append(params[prefix + sep + str(n)])
        n += 1
    return result


def structs(params, prefix, sep=".member."):
    """Dicts of prefix.member.N.Field values, in order of N."""
    found = {}
    for key, value in params.items():
        if key.startswith(prefix + sep):
            rest = key[len(prefix + sep):]
            number, _, field = rest.partition(".")
            found.setdefault(int(number), {})[field] = value
    return [found[n] for n in sorted(found)]


def page(items, params, size_key, default_size):
    start = int(params.get("NextToken", "0") or 0)
    size = int(params.get(size_key, default_size) or default_size)
    token = str(start + size) if start + size < len(items) else None
    return items[start:start + size], token


def x(tag, value):
    if value is None:
        return ""
    if isinstance(value, bool):
        value = "true" if value else "false"
    return "<%s>%s</%s>" % (tag, value if isinstance(value, XmlRaw) else escape(str(value)), tag)


class XmlRaw(str):
    pass


def xlist(tag, items, render, item_tag="member"):
    return "<%s>%s</%s>" % (tag, "".join("<%s>%s</%s>" % (item_tag, render(i), item_tag) for i in items), tag)


def raw(*parts):
    return XmlRaw("".join(parts))


# ---------------------------------------------------------------- Auto Scaling

def tag_xml(group_name, key, value):
    return raw(x("ResourceId", group_name), x("ResourceType", "auto-scaling-group"), x("Key", key),
               x("Value", value), x("PropagateAtLaunch", False))


def group_xml(g):
    return raw(
        x("AutoScalingGroupName", g["name"]),
        x("AutoScalingGroupARN", "arn:aws:autoscaling:%s:%s:autoScalingGroup:%s" % (REGION, ACCOUNT, g["name"])),
        x("LaunchConfigurationName", g.get("launchConfiguration")),
        x("MinSize", g["min"]), x("MaxSize", g["max"]), x("DesiredCapacity", g["desired"]),
        x("DefaultCooldown", g.get("defaultCooldown", 300)),
        xlist("AvailabilityZones", g.get("zones", []), escape),
        xlist("LoadBalancerNames", g.get("loadBalancerNames", []), escape),
        x("HealthCheckType", g.get("healthCheckType", "EC2")),
        x("HealthCheckGracePeriod", g.get("healthCheckGracePeriod", 300)),
        xlist("Instances", g["instances"], lambda i: raw(
            x("InstanceId", i), x("AvailabilityZone", STATE.instances[i]["zone"]),
            x("LifecycleState", STATE.instances[i]["lifecycleState"]), x("HealthStatus", "Healthy"),
            x("LaunchConfigurationName", g.get("launchConfiguration")), x("ProtectedFromScaleIn", False))),
        x("CreatedTime", iso(g["created"])),
        xlist("SuspendedProcesses", g["suspendedProcesses"], lambda p: raw(x("ProcessName", p), x("SuspensionReason", "User suspended"))),
        x("PlacementGroup", g.get("placementGroup")),
        x("VPCZoneIdentifier", g.get("vpcZoneIdentifier")),
        xlist("Tags", sorted(g["tags"].items()), lambda kv: tag_xml(g["name"], kv[0], kv[1])),
        xlist("TerminationPolicies", g["terminationPolicies"], escape),
        x("NewInstancesProtectedFromScaleIn", g.get("newInstancesProtectedFromScaleIn", False)))


def lc_xml(lc):
    return raw(
        x("LaunchConfigurationName", lc["name"]),
        x("LaunchConfigurationARN", "arn:aws:autoscaling:%s:%s:launchConfiguration:%s" % (REGION, ACCOUNT, lc["name"])),
        x("ImageId", lc.get("imageId")), x("KeyName", lc.get("keyName")),
        xlist("SecurityGroups", lc.get("securityGroups", []), escape),
        x("UserData", lc.get("userData")), x("InstanceType", lc.get("instanceType")),
        x("IamInstanceProfile", lc.get("iamInstanceProfile")), x("SpotPrice", lc.get("spotPrice")),
        x("AssociatePublicIpAddress", lc.get("associatePublicIpAddress")),
        x("InstanceMonitoring", raw(x("Enabled", lc.get("instanceMonitoring", False)))),
        x("CreatedTime", iso(lc["created"])))


def policy_xml(p):
    return raw(
        x("AutoScalingGroupName", p["group"]), x("PolicyName", p["name"]), x("PolicyARN", p["arn"]),
        x("PolicyType", p.get("type")), x("AdjustmentType", p.get("adjustmentType")),
        x("ScalingAdjustment", p.get("scalingAdjustment")), x("Cooldown", p.get("cooldown")),
        x("MinAdjustmentMagnitude", p.get("minAdjustmentMagnitude")), x("MinAdjustmentStep", p.get("minAdjustmentStep")),
        x("MetricAggregationType", p.get("metricAggregationType")),
        x("EstimatedInstanceWarmup", p.get("estimatedInstanceWarmup")),
        xlist("StepAdjustments", p.get("stepAdjustments", []), lambda s: raw(
            x("MetricIntervalLowerBound", s.get("lower")), x("MetricIntervalUpperBound", s.get("upper")),
            x("ScalingAdjustment", s["adjustment"]))),
        xlist("Alarms", STATE.alarms_of(p["arn"]), lambda a: raw(
            x("AlarmName", a["name"]), x("AlarmARN", "arn:aws:cloudwatch:%s:%s:alarm:%s" % (REGION, ACCOUNT, a["name"])))),
        x("Enabled", True))


def sizes(params, group):
    result = {}
    for param, key in (("MinSize", "min"), ("MaxSize", "max"), ("DesiredCapacity", "desired")):
        result[key] = int(params[param]) if param in params else group.get(key)
    if result["desired"] is None:
        result["desired"] = result["min"]
    if not result["min"] <= result["desired"] <= result["max"]:
        raise AwsError("ValidationError", "Desired capacity:%d must be between the specified min size:%d and max size:%d"
                       % (result["desired"], result["min"], result["max"]))
    return result


def int_or_none(value):
    return int(value) if value not in (None, "") else None


def autoscaling(action, p):
    s = STATE
    if action == "DescribeAutoScalingGroups":
        names = members(p, "AutoScalingGroupNames")
        groups = [g for g in s.groups.values() if not names or g["name"] in names]
        shown, token = page(groups, p, "MaxRecords", 50)
        return raw(xlist("AutoScalingGroups", shown, group_xml), x("NextToken", token))
    if action == "DescribeLaunchConfigurations":
        names = members(p, "LaunchConfigurationNames")
        lcs = [lc for lc in s.launch_configurations.values() if not names or lc["name"] in names]
        shown, token = page(lcs, p, "MaxRecords", 50)
        return raw(xlist("LaunchConfigurations", shown, lc_xml), x("NextToken", token))
    if action == "CreateLaunchConfiguration":
        name = p["LaunchConfigurationName"]
        if name in s.launch_configurations:
            raise AwsError("AlreadyExists", "Launch Configuration by this name already exists - A launch configuration already exists with the name %s" % name)
        s.launch_configurations[name] = {
            "name": name, "imageId": p.get("ImageId"), "instanceType": p.get("InstanceType"),
            "keyName": p.get("KeyName"), "securityGroups": members(p, "SecurityGroups"),
            "userData": p.get("UserData"), "spotPrice": p.get("SpotPrice"),
            "iamInstanceProfile": p.get("IamInstanceProfile"),
            "associatePublicIpAddress": p.get("AssociatePublicIpAddress") == "true" if "AssociatePublicIpAddress" in p else None,
            "instanceMonitoring": p.get("InstanceMonitoring.Enabled") == "true", "created": now()}
        return raw()
    if action == "DeleteLaunchConfiguration":
        name = p["LaunchConfigurationName"]
        s.launch_configuration(name)
        if any(g.get("launchConfiguration") == name for g in s.groups.values()):
            raise AwsError("ResourceInUse", "Cannot delete launch configuration %s because it is attached to AutoScalingGroup" % name)
        del s.launch_configurations[name]
        return raw()
    if action == "CreateAutoScalingGroup":
        name = p["AutoScalingGroupName"]
        if name in s.groups:
            raise AwsError("AlreadyExists", "AutoScalingGroup by this name already exists - A group with the name %s already exists" % name)
        s.launch_configuration(p.get("LaunchConfigurationName"))
        group = {"name": name, "launchConfiguration": p["LaunchConfigurationName"], "desired": 0,
                 "zones": members(p, "AvailabilityZones"), "loadBalancerNames": members(p, "LoadBalancerNames"),
                 "terminationPolicies": members(p, "TerminationPolicies") or ["Default"],
                 "tags": {t["Key"]: t.get("Value", "") for t in structs(p, "Tags")},
                 "suspendedProcesses": [], "instances": [], "activities": [], "created": now(),
                 "defaultCooldown": int_or_none(p.get("DefaultCooldown")), "healthCheckType": p.get("HealthCheckType"),
                 "healthCheckGracePeriod": int_or_none(p.get("HealthCheckGracePeriod")),
                 "placementGroup": p.get("PlacementGroup"), "vpcZoneIdentifier": p.get("VPCZoneIdentifier"),
                 "newInstancesProtectedFromScaleIn": p.get("NewInstancesProtectedFromScaleIn") == "true"}
        group.update(sizes(p, {"min": None, "max": None, "desired": None}))
        desired, group["desired"] = group["desired"], 0
        s.groups[name] = group
        s.set_capacity(group, desired, None)
        return raw()
    if action == "UpdateAutoScalingGroup":
        group = s.group(p["AutoScalingGroupName"])
        new_sizes = sizes(p, group)
        if "LaunchConfigurationName" in p:
            s.launch_configuration(p["LaunchConfigurationName"])
            group["launchConfiguration"] = p["LaunchConfigurationName"]
        if members(p, "TerminationPolicies"):
            group["terminationPolicies"] = members(p, "TerminationPolicies")
        group["min"], group["max"] = new_sizes["min"], new_sizes["max"]
        if new_sizes["desired"] != group["desired"] or len(group["instances"]) != new_sizes["desired"]:
            s.set_capacity(group, new_sizes["desired"], None)
        return raw()
    if action == "DeleteAutoScalingGroup":
        group = s.group(p["AutoScalingGroupName"])
        if group["instances"] and p.get("ForceDelete") != "true":
            raise AwsError("ResourceInUse", "You cannot delete an AutoScalingGroup while there are instances still in the group.")
        for instance_id in list(group["instances"]):
            s.terminate(group, instance_id, "At %s the group was deleted." % iso(now()))
        del s.groups[group["name"]]
        s.policies = [pol for pol in s.policies if pol["group"] != group["name"]]
        return raw()
    if action in ("CreateOrUpdateTags", "DeleteTags"):
        tags = structs(p, "Tags")
        for tag in tags:
            s.group(tag["ResourceId"])
        for tag in tags:
            group_tags = s.groups[tag["ResourceId"]]["tags"]
            if action == "CreateOrUpdateTags":
                group_tags[tag["Key"]] = tag.get("Value", "")
            else:
                group_tags.pop(tag["Key"], None)
        return raw()
    if action == "DescribeTags":
        filters = {f["Name"]: [v for k, v in sorted(f.items()) if k.startswith("Values.member.")] for f in structs(p, "Filters")}
        found = [(g["name"], k, v) for g in s.groups.values() for k, v in sorted(g["tags"].items())
                 if all(({"key": k, "value": v, "auto-scaling-group": g["name"]}.get(name) in values)
                        for name, values in filters.items())]
        shown, token = page(found, p, "MaxRecords", 50)
        return raw(xlist("Tags", shown, lambda t: tag_xml(*t)), x("NextToken", token))
    if action in ("SuspendProcesses", "ResumeProcesses"):
        group = s.group(p["AutoScalingGroupName"])
        processes = members(p, "ScalingProcesses") or ["Launch", "Terminate", "HealthCheck", "ReplaceUnhealthy",
                                                       "AZRebalance", "AlarmNotification", "ScheduledActions", "AddToLoadBalancer"]
        for process in processes:
            if action == "SuspendProcesses" and process not in group["suspendedProcesses"]:
                group["suspendedProcesses"].append(process)
            if action == "ResumeProcesses" and process in group["suspendedProcesses"]:
                group["suspendedProcesses"].remove(process)
        return raw()
    if action == "DescribePolicies":
        name = p.get("AutoScalingGroupName")
        policies = [pol for pol in s.policies if name is None or pol["group"] == name]
        shown, token = page(policies, p, "MaxRecords", 50)
        return raw(xlist("ScalingPolicies", shown, policy_xml), x("NextToken", token))
    if action == "PutScalingPolicy":
        group = s.group(p["AutoScalingGroupName"])
        s.policies = [pol for pol in s.policies if not (pol["group"] == group["name"] and pol["name"] == p["PolicyName"])]
        policy = {"group": group["name"], "name": p["PolicyName"],
                  "arn": "arn:aws:autoscaling:%s:%s:scalingPolicy:%s:autoScalingGroupName/%s:policyName/%s"
                         % (REGION, ACCOUNT, uuid.uuid4(), group["name"], p["PolicyName"]),
                  "type": p.get("PolicyType", "SimpleScaling"), "adjustmentType": p.get("AdjustmentType"),
                  "scalingAdjustment": int_or_none(p.get("ScalingAdjustment")), "cooldown": int_or_none(p.get("Cooldown")),
                  "minAdjustmentMagnitude": int_or_none(p.get("MinAdjustmentMagnitude")),
                  "minAdjustmentStep": int_or_none(p.get("MinAdjustmentStep")),
                  "metricAggregationType": p.get("MetricAggregationType"),
                  "estimatedInstanceWarmup": int_or_none(p.get("EstimatedInstanceWarmup")),
                  "stepAdjustments": [{"lower": a.get("MetricIntervalLowerBound"), "upper": a.get("MetricIntervalUpperBound"),
                                       "adjustment": int(a["ScalingAdjustment"])} for a in structs(p, "StepAdjustments")]}
        s.policies.append(policy)
        return raw(x("PolicyARN", policy["arn"]))
    if action == "DescribeAutoScalingInstances":
        ids = members(p, "InstanceIds")
        found = [(g, i) for g in s.groups.values() for i in g["instances"] if not ids or i in ids]
        shown, token = page(found, p, "MaxRecords", 50)
        return raw(xlist("AutoScalingInstances", shown, lambda gi: raw(
            x("InstanceId", gi[1]), x("AutoScalingGroupName", gi[0]["name"]),
            x("AvailabilityZone", s.instances[gi[1]]["zone"]), x("LifecycleState", s.instances[gi[1]]["lifecycleState"]),
            x("HealthStatus", "HEALTHY"), x("LaunchConfigurationName", gi[0].get("launchConfiguration")),
            x("ProtectedFromScaleIn", False))), x("NextToken", token))
    if action == "DescribeScalingActivities":
        # without a group name AWS describes the activities of every group
        groups = [s.group(p["AutoScalingGroupName"])] if "AutoScalingGroupName" in p else s.groups.values()
        activities = sorted((dict(a, group=g["name"]) for g in groups for a in g["activities"]),
                            key=lambda a: a["start"], reverse=True)
        shown, token = page(activities, p, "MaxRecords", 100)
        return raw(xlist("Activities", shown, lambda a: raw(
            x("ActivityId", a["id"]), x("AutoScalingGroupName", a["group"]), x("Description", a["description"]),
            x("Cause", a["cause"]), x("StartTime", iso(a["start"])), x("EndTime", iso(a["end"])),
            x("StatusCode", a["status"]), x("Progress", 100))), x("NextToken", token))
    raise AwsError("InvalidAction", "The action %s is not valid for this web service." % action)


# ---------------------------------------------------------------- EC2

def ec2_tags(tags):
    return xlist("tagSet", sorted(tags.items()), lambda kv: raw(x("key", kv[0]), x("value", kv[1])), "item")


def launch_configuration_of(instance):
    for group in STATE.groups.values():
        if instance["id"] in group["instances"]:
            return STATE.launch_configurations.get(group.get("launchConfiguration"), {})
    return {}


def instance_type(instance):
    return instance.get("instanceType") or launch_configuration_of(instance).get("instanceType")


def ec2_instance(instance_id):
    if instance_id not in STATE.instances:
        raise AwsError("InvalidInstanceID.NotFound", "The instance ID '%s' does not exist" % instance_id)
    return STATE.instances[instance_id]


def ec2(action, p):
    s = STATE
    if action == "DescribeInstances":
        ids = members(p, "InstanceId", ".")
        instances = [ec2_instance(i) for i in ids] if ids else list(s.instances.values())
        codes = {"pending": 0, "running": 16, "shutting-down": 32, "terminated": 48, "stopping": 64, "stopped": 80}
        return raw(xlist("reservationSet", instances, lambda i: raw(
            x("reservationId", "r-" + i["id"][2:]), x("ownerId", ACCOUNT),
            xlist("instancesSet", [i], lambda i: raw(
                x("instanceId", i["id"]), x("instanceType", instance_type(i)),
                x("instanceState", raw(x("code", codes.get(i["state"], 16)), x("name", i["state"]))),
                x("launchTime", iso(i["launchTime"])),
                x("placement", raw(x("availabilityZone", i["zone"]))),
                x("instanceLifecycle", "spot" if i.get("spot") else None),
                x("spotInstanceRequestId", i.get("spotRequestId")),
                ec2_tags(i["tags"])), "item")), "item"))
    if action == "DescribeSpotInstanceRequests":
        ids = members(p, "SpotInstanceRequestId", ".")
        spots = [i for i in s.instances.values() if i.get("spotRequestId") and (not ids or i["spotRequestId"] in ids)]
        return raw(xlist("spotInstanceRequestSet", spots, lambda i: raw(
            x("spotInstanceRequestId", i["spotRequestId"]), x("spotPrice", i.get("spotPrice")),
            x("type", "one-time"), x("launchSpecification", raw(x("instanceType", instance_type(i)), xlist(
                "groupSet", launch_configuration_of(i).get("securityGroups", []), lambda g: raw(x("groupId", g)), "item"))),
            x("state", "active" if i["spotStatus"] == "fulfilled" else "closed"),
            x("status", raw(x("code", i["spotStatus"]), x("updateTime", iso(i["launchTime"])),
                            x("message", "Spot request status: %s" % i["spotStatus"]))),
            x("instanceId", i["id"]), x("createTime", iso(i["launchTime"])), x("productDescription", "Linux/UNIX"),
            x("launchedAvailabilityZone", i["zone"])), "item"))
    if action == "DescribeSpotPriceHistory":
        zone = p.get("AvailabilityZone")
        types = members(p, "InstanceType", ".")
        products = members(p, "ProductDescription", ".")
        prices = [sp for sp in s.spot_prices if (not zone or sp["zone"] == zone)
                  and (not types or sp["instanceType"] in types) and (not products or sp["productDescription"] in products)]
        return raw(xlist("spotPriceHistorySet", prices, lambda sp: raw(
            x("instanceType", sp["instanceType"]), x("productDescription", sp["productDescription"]),
            x("spotPrice", sp["price"]), x("timestamp", iso(sp["time"])), x("availabilityZone", sp["zone"])), "item"),
            x("nextToken", ""))
    if action == "CreateTags":
        instances = [ec2_instance(i) for i in members(p, "ResourceId", ".")]
        tags = structs(p, "Tag", ".")
        for instance in instances:
            instance["tags"].update({t["Key"]: t.get("Value", "") for t in tags})
        return raw(x("return", True))
    raise AwsError("InvalidAction", "The action %s is not valid for this web service." % action)


# ---------------------------------------------------------------- CloudWatch (rpc-v2-cbor)

def cloudwatch(operation, body):
    s = STATE
    if operation == "DescribeAlarms":
        names = body.get("AlarmNames") or list(s.alarms)
        return {"MetricAlarms": [alarm_cbor(s.alarms[n]) for n in names if n in s.alarms], "CompositeAlarms": []}
    if operation == "PutMetricAlarm":
        s.alarms[body["AlarmName"]] = {
            "name": body["AlarmName"], "description": body.get("AlarmDescription"),
            "actionsEnabled": body.get("ActionsEnabled", True), "alarmActions": body.get("AlarmActions", []),
            "metricName": body.get("MetricName"), "namespace": body.get("Namespace"), "statistic": body.get("Statistic"),
            "extendedStatistic": body.get("ExtendedStatistic"),
            "dimensions": [{"name": d["Name"], "value": d["Value"]} for d in body.get("Dimensions", [])],
            "period": body.get("Period"), "unit": body.get("Unit"), "evaluationPeriods": body.get("EvaluationPeriods"),
            "threshold": body.get("Threshold"), "comparisonOperator": body.get("ComparisonOperator")}
        return {}
    raise AwsError("InvalidAction", "The action %s is not valid for this web service." % operation)


def alarm_cbor(a):
    fields = {"AlarmName": a["name"], "AlarmArn": "arn:aws:cloudwatch:%s:%s:alarm:%s" % (REGION, ACCOUNT, a["name"]),
              "AlarmDescription": a.get("description"), "ActionsEnabled": a.get("actionsEnabled", True),
              "AlarmActions": a.get("alarmActions", []), "MetricName": a.get("metricName"), "Namespace": a.get("namespace"),
              "Statistic": a.get("statistic"), "ExtendedStatistic": a.get("extendedStatistic"),
              "Dimensions": [{"Name": d["name"], "Value": d["value"]} for d in a.get("dimensions", [])],
              "Period": a.get("period"), "Unit": a.get("unit"), "EvaluationPeriods": a.get("evaluationPeriods"),
              "Threshold": float(a["threshold"]) if a.get("threshold") is not None else None,
              "ComparisonOperator": a.get("comparisonOperator"), "StateValue": "OK"}
    return {k: v for k, v in fields.items() if v is not None}


# ---------------------------------------------------------------- CloudWatch Logs (JSON 1.1)

PATTERN = re.compile(r'^\{\s*\$\.([\w.]+)\s*(!=|=)\s*(?:"(.*)"|(\S+?))\s*\}$')


def log_events():
    """The action log group's events: one a line of the log file, at the time in its createdAt."""
    if not LOG_FILE or not os.path.exists(LOG_FILE):
        return []
    events = []
    with open(LOG_FILE) as f:
        for n, line in enumerate(f):
            line = line.rstrip("\n")
            try:
                document = json.loads(line)
                stamp = document["createdAt"]
                if isinstance(stamp, (int, float)):
                    millis = int(stamp * 1000)
                else:
                    millis = int(datetime.datetime.fromisoformat(stamp.replace("Z", "+00:00")).timestamp() * 1000)
            except (ValueError, KeyError, TypeError):
                document, millis = None, int(os.path.getmtime(LOG_FILE) * 1000)
            events.append((millis, line, document, n))
    return events


def matches(document, pattern):
    if not pattern:
        return True
    found = PATTERN.match(pattern.strip())
    if not found or not isinstance(document, dict):
        return False
    value = document
    for part in found.group(1).split("."):
        value = value.get(part) if isinstance(value, dict) else None
    wanted = found.group(3) if found.group(3) is not None else found.group(4)
    equal = value is not None and str(value) == wanted
    return equal if found.group(2) == "=" else not equal


def logs(operation, body):
    if operation != "FilterLogEvents":
        raise AwsError("InvalidAction", "The action %s is not valid for this web service." % operation)
    if body.get("logGroupName") != LOG_GROUP:
        raise AwsError("ResourceNotFoundException", "The specified log group does not exist.")
    start, end = body.get("startTime"), body.get("endTime")
    events = [{"logStreamName": "spotty", "timestamp": millis, "message": line, "ingestionTime": millis,
               "eventId": "%020d%06d" % (millis, n)}
              for millis, line, document, n in log_events()
              if (start is None or millis >= start) and (end is None or millis <= end)
              and matches(document, body.get("filterPattern"))]
    # as in AWS, a page holds at most limit (default 10,000) events and 1 MB of messages
    first, shown, size = int(body.get("nextToken") or 0), [], 0
    for event in events[first:first + (body.get("limit") or 10000)]:
        size += len(event["message"].encode())
        if shown and size > 1048576:
            break
        shown.append(event)
    result = {"events": shown, "searchedLogStreams": [{"logStreamName": "spotty", "searchedCompletely": True}]}
    if first + len(shown) < len(events):
        result["nextToken"] = str(first + len(shown))
    return result


# ---------------------------------------------------------------- HTTP

OFFERS = re.compile(r"^/offers/v1\.0/aws/AmazonEC2/current/([\w-]+)/index\.json$")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("aws-stub: %s\n" % (fmt % args))

    def send(self, status, body, content_type, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("x-amzn-RequestId", str(uuid.uuid4()))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urllib.parse.urlparse(self.path).path
        if path == "/state":
            with LOCK:
                body = json.dumps(STATE.dump(), indent=1).encode()
            return self.send(200, body, "application/json")
        offer = OFFERS.match(path)
        if offer and offer.group(1) == REGION:
            with open(os.path.join(HERE, "offers.json"), "rb") as f:
                return self.send(200, f.read(), "application/json")
        self.send(404, b"Not Found", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        target = self.headers.get("X-Amz-Target", "")
        with LOCK:
            if self.headers.get("smithy-protocol") == "rpc-v2-cbor":
                return self.cbor_call(self.path.rsplit("/", 1)[-1], body)
            if target.startswith("Logs_20140328."):
                return self.json_call(target.split(".", 1)[1], body)
            return self.query_call(dict(urllib.parse.parse_qsl(body.decode(), keep_blank_values=True)))

    def query_call(self, params):
        action = params.get("Action", "")
        is_ec2 = params.get("Version") == "2016-11-15"
        request_id = str(uuid.uuid4())
        try:
            result = (ec2 if is_ec2 else autoscaling)(action, params)
        except AwsError as e:
            if is_ec2:
                body = "<Response><Errors><Error>%s%s</Error></Errors>%s</Response>" % (
                    x("Code", e.code), x("Message", e.message), x("RequestID", request_id))
            else:
                body = '<ErrorResponse xmlns="%s"><Error><Type>Sender</Type>%s%s</Error>%s</ErrorResponse>' % (
                    AUTOSCALING_NS, x("Code", e.code), x("Message", e.message), x("RequestId", request_id))
            return self.send(400, body.encode(), "text/xml")
        if is_ec2:
            body = '<%sResponse xmlns="%s"><requestId>%s</requestId>%s</%sResponse>' % (action, EC2_NS, request_id, result, action)
        else:
            body = ('<%sResponse xmlns="%s"><%sResult>%s</%sResult><ResponseMetadata><RequestId>%s</RequestId>'
                    '</ResponseMetadata></%sResponse>') % (action, AUTOSCALING_NS, action, result, action, request_id, action)
        self.send(200, body.encode(), "text/xml")

    def cbor_call(self, operation, body):
        headers = [("smithy-protocol", "rpc-v2-cbor")]
        try:
            result = cloudwatch(operation, cbor.loads(body) if body else {})
        except AwsError as e:
            error = {"__type": "com.amazonaws.cloudwatch#" + e.code, "message": e.message}
            return self.send(400, cbor.dumps(error), "application/cbor", headers)
        self.send(200, cbor.dumps(result), "application/cbor", headers)

    def json_call(self, operation, body):
        try:
            result = logs(operation, json.loads(body or b"{}"))
        except AwsError as e:
            error = {"__type": e.code, "message": e.message}
            return self.send(400, json.dumps(error).encode(), "application/x-amz-json-1.1")
        self.send(200, json.dumps(result).encode(), "application/x-amz-json-1.1")


def main():
    global STATE, LOG_GROUP, LOG_FILE
    port, state_file, cert, key, LOG_GROUP, LOG_FILE = sys.argv[1:7]
    STATE = State(state_file)
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    sys.stderr.write("aws-stub: listening on https://localhost:%s, state %s\n" % (port, state_file))
    server.serve_forever()


if __name__ == "__main__":
    main()
